package grant.wav.to.mp3.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One queued request. Paths are file paths on legacy devices and content URI strings otherwise.
 */
public class RequestInfo {

    public enum TYPE {
        CONVERT, CUT, JOIN
    }

    // output formats with their MIME type and ffmpeg encoder; the join writes M4A
    public enum EXTENSION {
        MP3("audio/mpeg", "libmp3lame"), M4A("audio/mp4", "aac");

        public final String MIME_TYPE;
        public final String CODEC;

        EXTENSION(String mimeType, String codec) {
            MIME_TYPE = mimeType;
            CODEC = codec;
        }
    }

    public TYPE REQUEST_TYPE = TYPE.CONVERT;
    public EXTENSION EXTENSION_TYPE = EXTENSION.MP3;
    public String SRC_FILE_PATH = "";// the file to convert or cut; the first file of a join
    public long START_TIME = 0;// cut start in milliseconds
    public long END_TIME = 0;// cut end in milliseconds
    public ArrayList<String> FILES = new ArrayList<>();// the files of a join, in order

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("REQUEST_TYPE", REQUEST_TYPE.name())
                .put("EXTENSION_TYPE", EXTENSION_TYPE.name())
                .put("SRC_FILE_PATH", SRC_FILE_PATH)
                .put("START_TIME", START_TIME)
                .put("END_TIME", END_TIME)
                .put("FILES", new JSONArray(FILES));
    }

    static RequestInfo fromJson(JSONObject json) throws JSONException {
        RequestInfo info = new RequestInfo();
        info.REQUEST_TYPE = TYPE.valueOf(json.getString("REQUEST_TYPE"));
        info.EXTENSION_TYPE = EXTENSION.valueOf(json.getString("EXTENSION_TYPE"));
        info.SRC_FILE_PATH = json.getString("SRC_FILE_PATH");
        info.START_TIME = json.getLong("START_TIME");
        info.END_TIME = json.getLong("END_TIME");
        JSONArray files = json.getJSONArray("FILES");
        for (int i = 0; i < files.length(); i++) info.FILES.add(files.getString(i));
        return info;
    }
}
