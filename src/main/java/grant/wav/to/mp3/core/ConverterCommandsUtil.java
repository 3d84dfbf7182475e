package grant.wav.to.mp3.core;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.arthenica.ffmpegkit.FFmpegKitConfig;

import grant.wav.to.mp3.file.FileHelper;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.FileManager;

import java.io.File;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * Builds the ffmpeg arguments of a CONVERT request and names its output: a free name in
 * FileManager.HOME on legacy devices, otherwise a document created at once in the output folder
 * (generated_file), so that a failed or cancelled run can delete it.
 */
public class ConverterCommandsUtil {
    public String SRC_FILE_PATH = "";
    public String DESTINATION_FILE_PATH = "";// a file path on legacy devices, else the document's URI
    public String FILE_NAME = "";// output name with its extension
    public String EXTENSION = "";// output extension such as ".mp3"
    public DocumentFile generated_file = null;
    final Context context;
    final RequestInfo request;
    String output = null;// ffmpeg's output argument; null when no output could be created

    public ConverterCommandsUtil(Context context, RequestInfo requestInfo) {
        this.context = context;
        request = requestInfo;
        SRC_FILE_PATH = requestInfo.SRC_FILE_PATH;
        EXTENSION = "." + requestInfo.EXTENSION_TYPE.name().toLowerCase(Locale.ROOT);
        String name = DeviceInfo.isLegacyDevice() ? FilenameUtils.getName(SRC_FILE_PATH)
                : DocumentFile.fromSingleUri(context, Uri.parse(SRC_FILE_PATH)).getName();
        String base = name == null || FilenameUtils.getBaseName(name).isEmpty() ? "audio" : FilenameUtils.getBaseName(name);
        if (DeviceInfo.isLegacyDevice()) {
            FileManager.createDefaultFolder();
            FILE_NAME = FileHelper.generateFileNameLegacy(FileManager.HOME, base, EXTENSION);
            DESTINATION_FILE_PATH = FileManager.HOME + File.separator + FILE_NAME;
            output = DESTINATION_FILE_PATH;
        } else {
            DocumentFile folder = RequestManager.getOutputFolder(context);
            if (folder == null) return;
            generated_file = folder.createFile(requestInfo.EXTENSION_TYPE.MIME_TYPE, FileHelper.generateFileName(folder, base, EXTENSION));
            if (generated_file == null) return;
            FILE_NAME = generated_file.getName();
            DESTINATION_FILE_PATH = generated_file.getUri().toString();
            output = FFmpegKitConfig.getSafParameterForWrite(context, generated_file.getUri());
        }
    }

    // ffmpeg's argument for a source: its path, or a copy of the document
    String input(String path) {
        return DeviceInfo.isLegacyDevice() ? path : FFmpegKitConfig.getSafParameterForRead(context, Uri.parse(path));
    }

    public String[] getCommand() {
        if (output == null) return null;
        return new String[]{"-y", "-i", input(SRC_FILE_PATH), "-vn", "-c:a", request.EXTENSION_TYPE.CODEC, output};
    }
}
