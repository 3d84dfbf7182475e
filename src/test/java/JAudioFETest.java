/*
 * Checks that jAudioFE.main prints its arguments after a fixed prefix on standard output, by
 * swapping System.out for an in-memory buffer during the call.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class JAudioFETest {

    @Test
    public void argumentsGoToTheCommandLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            jAudioFE.main(new String[]{"-s", "settings.xml", "out"});
        } finally {
            // Restored in finally, so a failing main does not leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        assertEquals("jAudio command line: -s settings.xml out", printed.toString().trim());
    }
}
