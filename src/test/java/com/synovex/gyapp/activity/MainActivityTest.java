/*
 * Drives MainActivity against the StubServer after fresh() in four tests: registration, the
 * version check and the schedule import; refusing every permission; the bottom bar's fragment
 * switching and the navigation intent; and the back-key exit. The statics
 * RegisterManageHttpRequest.REGISTERED and LocationApi.FILE_DIR are process state that the
 * activity reads, so the tests set them between launches to force a new registration or a failing
 * download directory.
 */
package com.synovex.gyapp.activity;

import static com.synovex.gyapp.AppTestSupport.fresh;
import static com.synovex.gyapp.AppTestSupport.grantAll;
import static com.synovex.gyapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.synovex.gyapp.R;
import com.synovex.gyapp.database.DBManager;
import com.synovex.locationlibrary.LocationActivity;
import com.synovex.locationlibrary.api.LocationApi;
import com.synovex.locationlibrary.http.RegisterManageHttpRequest;
import com.synovex.locationlibrary.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void registersChecksTheVersionAndImportsTheSchedulesOnce() throws Exception {
        final Application app = fresh();
        grantAll(app);
        // a download that can't be written stores no version, so the next start fetches the file
        String dir = LocationApi.FILE_DIR;
        // A plain file named as the download directory makes every write beneath it fail.
        File blocked = new File(dir, "blocked");
        blocked.createNewFile();
        LocationApi.FILE_DIR = blocked.getPath();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the toast that the failed download shows.
        assertTrue(waitFor(() -> "网络连接超时,请检测网络是否连接。".equals(ShadowToast.getTextOfLatestToast())));
        // No event version is stored after the failure, so the next launch must fetch the file
        // again.
        assertEquals(0, SPUtils.instance(app).getEventVersion());
        LocationApi.FILE_DIR = dir;
        // Clearing the flag makes the next launch register again instead of skipping registration.
        RegisterManageHttpRequest.REGISTERED = false;
        Robolectric.buildActivity(MainActivity.class).setup();
        // The stub server's event file imports into 8 schedule rows.
        assertTrue(waitFor(() -> DBManager.instance(app).selectScheduleList().size() == 8));
        assertTrue(RegisterManageHttpRequest.REGISTERED);
        assertTrue(SPUtils.instance(app).getEventVersion() != 0);

        // the same version again: the file is not fetched a second time
        File event = new File(LocationApi.FILE_DIR, "event");
        // Deleting the file means that if it reappears, the same version was fetched a second
        // time.
        assertTrue(event.delete());
        RegisterManageHttpRequest.REGISTERED = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> RegisterManageHttpRequest.REGISTERED));
        for (int i = 0; i < 40 && !event.exists(); i++) { // the version check's reply, 2 s at most
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Still absent after waiting: an unchanged version does not download again, and the 8 rows
        // stay.
        assertFalse(event.exists());
        assertEquals(8, DBManager.instance(app).selectScheduleList().size());

        // a blank line is skipped and the rest imported; an empty last field is kept
        File more = new File(dir, "more");
        // Two records separated by a blank line; record 10 ends with an empty last field.
        java.nio.file.Files.write(more.toPath(), ("9,论坛,会场,主办,周四,2017-05-25,09:00,10:00,简介\n\n"
                + "10,论坛,会场,主办,周四,2017-05-25,11:00,12:00,\n").getBytes("UTF-8"));
        // Calls the import directly on a local file, outside the download path.
        main.readFileDataToDB(more.getPath());
        // 8 + 2 = 10 shows the blank line was skipped and the record with the empty field kept.
        assertTrue(waitFor(() -> DBManager.instance(app).selectScheduleList().size() == 10));
    }

    @Test
    public void permissionsRefusedForGoodOpenTheSettingsDialog() throws Exception {
        Application app = fresh();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED, so every requested permission is refused.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                fill(request.requestedPermissions.length, -1));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rationale_ask_again), shadowOf(dialog).getMessage().toString());
        // The positive button leads to the app's details settings, started for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    /**
     * An int array of length n, with every slot set to value.
     */
    private static int[] fill(int n, int value) {
        int[] a = new int[n];
        java.util.Arrays.fill(a, value);
        return a;
    }

    @Test
    public void bottomBarSwitchesTabsAndNavigationOpensTheMap() throws Exception {
        fresh();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] tabs = {R.id.schedule_ll, R.id.msg_ll, R.id.mine_ll, R.id.home_page_ll};
        // Matched to tabs by index: each tab click must show the fragment with the tag at the same
        // position.
        String[] tags = {"2", "4", "5", "1"};
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = activity.getFragmentManager().findFragmentByTag(tags[i]);
            assertTrue(tags[i], shown.isAdded() && !shown.isHidden());
            for (String other : tags) {
                Fragment f = activity.getFragmentManager().findFragmentByTag(other);
                // Every other tab's fragment is either not yet added or hidden.
                assertTrue(other, f == shown || f == null || f.isHidden());
            }
        }
        activity.findViewById(R.id.navigation_ll).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), intent.getComponent().getClassName());
        // -9 as the default separates a missing extra from the expected 0 and -1.
        assertEquals(0, intent.getIntExtra("debug", -9));
        assertEquals(-1, intent.getIntExtra("siteType", -9));
    }

    @Test
    public void aSecondBackPressClosesTheApp() throws Exception {
        fresh();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // other keys are no exit request
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        // The first back press only shows the toast.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A second back press right after the first finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
