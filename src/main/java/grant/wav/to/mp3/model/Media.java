package grant.wav.to.mp3.model;

/**
 * One output listed on the output tab: a file path on legacy devices, a document URI string
 * otherwise.
 */
public class Media {
    public long ID = -1;// row id in MediaDB
    public String MEDIA_FILE_PATH = null;
}
