package grant.wav.to.mp3.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the ffmpeg arguments of a JOIN request: the FILES one after another in one output,
 * named after the first file.
 */
public class JoinerCommandsUtil extends ConverterCommandsUtil {

    public JoinerCommandsUtil(Context context, RequestInfo requestInfo) {
        super(context, requestInfo);
    }

    @Override
    public String[] getCommand() {
        if (output == null) return null;
        ArrayList<String> command = new ArrayList<>(Arrays.asList("-y"));
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < request.FILES.size(); i++) {
            command.addAll(Arrays.asList("-i", input(request.FILES.get(i))));
            filter.append("[").append(i).append(":a]");
        }
        filter.append("concat=n=").append(request.FILES.size()).append(":v=0:a=1[out]");
        command.addAll(Arrays.asList("-filter_complex", filter.toString(), "-map", "[out]",
                "-c:a", request.EXTENSION_TYPE.CODEC, output));
        return command.toArray(new String[0]);
    }
}
