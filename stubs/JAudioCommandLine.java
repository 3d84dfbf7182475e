/**
 * Stand-in for jAudio's JAudioCommandLine (jAudio is not served by Maven Central), in the default
 * package as jAudioFE names it: execute reports, on standard output, the arguments it was given.
 */
public class JAudioCommandLine {

    public static void execute(String[] args) {
        System.out.println("jAudio command line: " + String.join(" ", args));
    }
}
