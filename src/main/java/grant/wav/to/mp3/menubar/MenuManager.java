package grant.wav.to.mp3.menubar;

/**
 * The type of MainActivity's menu bar field; the screen drives its menu bar itself.
 */
public class MenuManager {
}
