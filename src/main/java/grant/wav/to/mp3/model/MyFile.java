package grant.wav.to.mp3.model;

/**
 * One scanned file on non-legacy devices: its content URI, name, size, date (ms) and the path of
 * the folder it lies in (e.g. "/storage/Music/"), which groups it into a directory.
 */
public class MyFile {
    public String FILE_URI;
    public String FILE_NAME;
    public long FILE_SIZE;
    public long FILE_LAST_MODIFIED;
    public String FILE_PATH;
}
