/*
 * Stand-in for jAudio's Controller (jAudio is not served by Maven Central): the desktop program's
 * controller, which OuterFrame shows. jAudioFE only creates it, so it holds nothing.
 */
package jAudioFeatureExtractor;

public class Controller {
}
