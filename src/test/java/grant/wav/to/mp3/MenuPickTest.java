/*
 * Covers choosing files from the main screen and handing them to BatchPickerActivity. On the
 * default SDK the select button opens the system document picker; pick answers it with URIs, and
 * only the WAV ones, whatever the case of the extension, reach the batch screen in the FILES
 * extra. The batch screen shows each file's name, date and size, and its tray offers convert, cut
 * and join according to how many files it holds, through delete and add. A cancelled pick changes
 * nothing and a pick with no WAV shows the wrong-file message. On legacy SDK the picker is an
 * in-app list dialog that returns absolute paths.
 */
package grant.wav.to.mp3;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import grant.wav.to.mp3.file.FileHelper;
import phone.PhoneDocumentsProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuPickTest extends FilesTestBase {

    /** Answers the system document picker the activity opened. */
    static void pick(Activity activity, Uri... uris) {
        // The activity must have started a for-result request for ACTION_OPEN_DOCUMENT; its intent
        // is what the result is sent back to.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        Intent result = new Intent();
        // Multiple picks come back as ClipData: the first URI seeds it and each further URI is
        // added as an item, so at least one URI is needed.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        result.setClipData(clip);
        // Delivers RESULT_OK to the activity's result handler, then idles so the follow-up, such
        // as starting the batch screen, runs.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    @Test
    public void pickedWavFilesOpenTheBatchScreen() throws Exception {
        File music = new File(storage, "Music");
        Uri a = PhoneDocumentsProvider.documentUri(wav(music, "a.wav", 100));
        // The upper-case extension is still taken as a WAV.
        Uri b = PhoneDocumentsProvider.documentUri(wav(music, "b.WAV", 200));
        File text = new File(music, "c.txt");
        text.createNewFile();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        tap(main.findViewById(R.id.select_file));
        pick(main, a, b, PhoneDocumentsProvider.documentUri(text));
        Intent batch = shadowOf(main).getNextStartedActivity();
        assertEquals(BatchPickerActivity.class.getName(), batch.getComponent().getClassName());
        // The text file is dropped; the extra holds a and b as URI strings in the order picked.
        assertEquals(Arrays.asList(a.toString(), b.toString()), batch.getStringArrayListExtra(BatchPickerActivity.FILES));

        // the batch screen: rows with name, date and size; the tray follows the count
        BatchPickerActivity activity = Robolectric.buildActivity(BatchPickerActivity.class, batch).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv);
        View row = row(rv, 1);
        assertEquals("b.WAV", text(row, R.id.file_name));
        // The second text field shows the file's formatted date.
        assertEquals(FileHelper.getFormattedDate(activity, new File(music, "b.WAV").lastModified()), text(row, R.id.file_length));
        // 200 ms of audio makes a 44 + 3200 = 3244-byte file, shown as "3KB".
        assertEquals("3KB", text(row, R.id.file_size));
        // With two files convert and join are offered and cut is not.
        assertTray(activity, true, false, true);

        tap(row(rv, 0).findViewById(R.id.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The adapter counts one row beyond its files, so one file left gives a count of two.
        assertEquals(1, rv.getAdapter().getItemCount() - 1);
        assertEquals("b.WAV", text(row(rv, 0), R.id.file_name));
        // With one file cut becomes available and join goes away.
        assertTray(activity, true, true, false);

        shadowOf(activity).clickMenuItem(R.id.action_add_files);
        // Adding files runs the document picker again and appends a.wav after b.WAV, giving two
        // files.
        pick(activity, a);
        assertEquals("a.wav", text(row(rv, 1), R.id.file_name));
        assertTray(activity, true, false, true);
    }

    @Test
    public void aCancelledPickDoesNothingAndOnlyOtherFilesShowTheWrongFileDialog() throws Exception {
        File text = new File(storage, "c.txt");
        text.createNewFile();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a cancelled pick changes nothing
        tap(main.findViewById(R.id.select_file));
        // The select button has started the picker; answering it with RESULT_CANCELED and no data
        // must show no dialog.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(ShadowDialog.getLatestDialog());

        tap(main.findViewById(R.id.select_file));
        pick(main, PhoneDocumentsProvider.documentUri(text));
        // Drains every intent the pick started and checks that none names a component, so no
        // screen of the app was opened.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // A pick with only a non-WAV file ends in the wrong-file message.
        assertEquals(main.getString(R.string.prompt_wrong_file), message.getText().toString());
    }

    @Test
    public void legacyPickerBrowsesFoldersAndHandsBackPaths() throws Exception {
        legacy();
        File music = new File(storage, "Music");
        File a = wav(music, "a.wav", 100);
        new File(music, "c.txt").createNewFile();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        tap(main.findViewById(R.id.select_file));
        // The folder entry carries a trailing "/" and opens that folder; both files are then
        // picked before confirming.
        choose("Music/");
        choose("a.wav");
        choose("c.txt");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent batch = shadowOf(main).getNextStartedActivity();
        // Only the WAV comes back, as an absolute path rather than a URI.
        assertEquals(new ArrayList<>(Arrays.asList(a.getAbsolutePath())), batch.getStringArrayListExtra(BatchPickerActivity.FILES));

        BatchPickerActivity activity = Robolectric.buildActivity(BatchPickerActivity.class, batch).setup().get();
        View row = row((RecyclerView) activity.findViewById(R.id.rv), 0);
        assertEquals("a.wav", text(row, R.id.file_name));
        // 100 ms gives a 44 + 1600 = 1644-byte file, shown as "1KB".
        assertEquals("1KB", text(row, R.id.file_size));
    }

    private static void assertTray(BatchPickerActivity activity, boolean convert, boolean cut, boolean join) {
        // Each flag says whether that tray entry must be visible.
        assertEquals(convert, activity.findViewById(R.id.convert_holder).getVisibility() == View.VISIBLE);
        assertEquals(cut, activity.findViewById(R.id.cut_holder).getVisibility() == View.VISIBLE);
        assertEquals(join, activity.findViewById(R.id.join_holder).getVisibility() == View.VISIBLE);
    }
}
