package grant.wav.to.mp3.cache;

import grant.wav.to.mp3.model.MyFile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide lists of the scanned WAV files (paths on legacy devices, document URI strings
 * otherwise), the user's selection and the files grouped by folder.
 */
public class FileList {
    private static FileList instance = null;
    public ArrayList<String> file_list = new ArrayList<>();
    public ArrayList<String> selected_files = new ArrayList<>();
    public ArrayList<MyFile> file_list_data = new ArrayList<>();
    // Folder name to the files in it; directory_names keeps the folder order.
    public HashMap<String, ArrayList<String>> directory_data = new HashMap<>();
    public ArrayList<String> directory_names = new ArrayList<>();

    public static synchronized FileList instance() {
        if (instance == null) instance = new FileList();
        return instance;
    }
}
