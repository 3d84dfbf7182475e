/*
 * Chooses the run mode: any arguments go to the command-line runner, while none opens a window
 * built around a new controller.
 */
import jAudioFeatureExtractor.Controller;
import jAudioFeatureExtractor.OuterFrame;

public class jAudioFE {
    public static void main(String[] args){
        if (args.length>0){
            JAudioCommandLine.execute(args);
        }
        else {
            Controller controller = new Controller();
            OuterFrame outerFrame = new OuterFrame(controller);
        }
    }
}
