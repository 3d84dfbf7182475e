package grant.wav.to.mp3.core;

import android.content.Context;

/**
 * Builds the ffmpeg arguments of a CUT request: the part of SRC_FILE_PATH from START_TIME to
 * END_TIME.
 */
public class CutterCommandsUtil extends ConverterCommandsUtil {

    public CutterCommandsUtil(Context context, RequestInfo requestInfo) {
        super(context, requestInfo);
    }

    @Override
    public String[] getCommand() {
        if (output == null) return null;
        return new String[]{"-y", "-i", input(SRC_FILE_PATH),
                "-ss", RequestUtility.millisecondToTimeWithHundredths(request.START_TIME),
                "-to", RequestUtility.millisecondToTimeWithHundredths(request.END_TIME),
                "-vn", "-c:a", request.EXTENSION_TYPE.CODEC, output};
    }
}
