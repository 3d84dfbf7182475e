/*
 * Shows a message dialog in the given context whose only button, labelled with the platform's OK
 * text, closes it.
 */
package grant.wav.to.mp3.utility;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class DialogUtility {
    /** A message dialog with one button that closes it. */
    public static void showDialog(Context context, String message) {
        // Built and shown at once, so the context has to be one that can show a window, such as a
        // running activity.
        new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }
}
