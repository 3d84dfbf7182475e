/*
 * Fakes the system's answer to MainActivity's storage permission request under Robolectric. For
 * each of three SDK levels it sets Build.VERSION.SDK_INT, denies all three permissions, launches
 * the activity, checks that only the permission for that level was asked for, refuses it, and
 * expects the folders tab to show its no-media view while FileList stays empty. A last launch
 * refuses at start, then grants when the select-file button asks again, and expects an
 * ACTION_OPEN_DOCUMENT request.
 */
package grant.wav.to.mp3;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.fragment.DirectoryFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageAccessTest extends FilesTestBase {

    /**
     * Asserts that the latest request named exactly this one permission. On a grant it records the
     * permission on the shadow application. It then delivers the result through Activity's own
     * dispatch, so the activity's result handling runs as on a device.
     */
    private static void answer(MainActivity activity, String permission, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);
        if (granted) shadowOf(activity.getApplication()).grantPermissions(permission);
        // as the system answers: through Activity.dispatchRequestPermissionsResult
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // dispatchRequestPermissionsResult is not part of the public API, so it is reached by
        // reflection. The request's own code is passed back so the activity can match the answer
        // to its request.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, result));
        idle();
    }

    @Test
    public void asksForTheStoragePermissionOfTheDeviceAndFollowsTheAnswer() throws Exception {
        // The file is in place before any launch, so the empty FileList in each pass follows from
        // the refusal and not from an empty folder.
        wav(new File(storage, "Music"), "a.wav", 100);
        int[] sdks = {Build.VERSION_CODES.P, Build.VERSION_CODES.R, Build.VERSION_CODES.VANILLA_ICE_CREAM};
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_AUDIO};
        for (int i = 0; i < sdks.length; i++) {
            // The pairs of the two arrays are P with WRITE_EXTERNAL_STORAGE, R with
            // READ_EXTERNAL_STORAGE and VANILLA_ICE_CREAM with READ_MEDIA_AUDIO. The value set on
            // the last pass is still in place after the loop.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdks[i]);
            // Denying all three in every pass keeps a grant from an earlier launch from carrying
            // over.
            shadowOf(app).denyPermissions(permissions);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // the folders tab asks at once; a denial shows the no-media text and scans nothing
            answer(activity, permissions[i], false);
            // The last DirectoryFragment found is kept; if there is none, folders stays null and
            // the assertion below throws a NullPointerException.
            DirectoryFragment folders = null;
            for (Object f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof DirectoryFragment) folders = (DirectoryFragment) f;
            }
            assertEquals(View.VISIBLE, folders.getView().findViewById(R.id.no_media).getVisibility());
            assertTrue(FileList.instance().file_list.isEmpty());
        }

        // granted when asked: the pick goes on to the system picker
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // SDK_INT is still VANILLA_ICE_CREAM from the loop's last pass, so READ_MEDIA_AUDIO is the
        // permission expected both at start and after the tap.
        answer(activity, Manifest.permission.READ_MEDIA_AUDIO, false);
        tap(activity.findViewById(R.id.select_file));
        answer(activity, Manifest.permission.READ_MEDIA_AUDIO, true);
        // Only after the grant must the next activity started for result be the system document
        // picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
