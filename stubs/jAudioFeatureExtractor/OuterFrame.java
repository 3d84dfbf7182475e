/*
 * Stand-in for jAudio's OuterFrame (jAudio is not served by Maven Central): a plain window for its
 * Controller that shows as soon as it is built and ends the program when closed.
 */
package jAudioFeatureExtractor;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class OuterFrame extends JFrame {

    public OuterFrame(Controller controller) {
        super("jAudio Feature Extractor");
        add(new JLabel("jAudio Feature Extractor", SwingConstants.CENTER));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(480, 320);
        setLocationRelativeTo(null);
        setVisible(true);
    }
}
