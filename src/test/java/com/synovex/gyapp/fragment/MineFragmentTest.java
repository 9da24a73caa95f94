/*
 * Walks MineFragment in MainActivity through the account form, the avatar picker and the ticket
 * display. Each activity the fragment starts for a result is answered by hand with receiveResult,
 * and the test checks which request code comes next. Saving the form writes the account to
 * DBManager and refreshes the name and info lines. A stored QR code appears once the tab is left
 * and selected again.
 */
package com.synovex.gyapp.fragment;

import static com.synovex.gyapp.AppTestSupport.fresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synovex.gyapp.R;
import com.synovex.gyapp.activity.MainActivity;
import com.synovex.gyapp.database.DBManager;
import com.synovex.gyapp.entity.AccountBean;
import com.synovex.locationlibrary.api.LocationApi;
import com.synovex.locationlibrary.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    @Test
    public void accountFormAvatarAndTicket() throws Exception {
        Application app = fresh();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(activity, R.id.mine_ll);
        // With no account, the name line shows a prompt, the no-ticket line is visible and the
        // ticket block is gone.
        assertEquals("请填写个人资料", text(activity, R.id.name_tv));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_ticket_tv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ticket_ll).getVisibility());

        // skip_iv opens the account form, and the five fields are filled in order.
        activity.findViewById(R.id.skip_iv).performClick();
        View form = activity.findViewById(R.id.account_view);
        assertEquals(View.VISIBLE, form.getVisibility());
        int[] fields = {R.id.name_et, R.id.company_et, R.id.position_et, R.id.tel_et, R.id.email_et};
        String[] values = {"张三", "示例公司", "工程师", "13800000000", "a@example.com"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }

        // avatar: a camera left without a photo (11) crops nothing
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The avatar click opens a popup, found as the latest popup window, and its camera entry
        // starts request 11.
        form.findViewById(R.id.account_avatar_iv).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_from_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11, camera.requestCode);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // After the cancel, either nothing is started or the started request is not the crop, 13.
        assertTrue(next == null || next.requestCode != 13);

        // avatar: gallery pick (12) -> crop (13) -> saved crop shown
        form.findViewById(R.id.account_avatar_iv).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_from_photo_album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(12, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The pick returns a media URI ending in 7, and the crop request must carry that same URI
        // as its data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(13, crop.requestCode);
        assertEquals("content://media/external/images/media/7", crop.intent.getData().toString());
        // The crop result is a 20x20 bitmap in the data extra. Saving the form later stores it as
        // a file whose path becomes the head image.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));

        form.findViewById(R.id.register_tv).performClick();
        // One register click saves the account and updates the profile lines at once.
        AccountBean saved = DBManager.instance(app).selectAccount();
        assertEquals("张三", saved.getName());
        assertEquals("13800000000", saved.getTel());
        assertTrue(new File(saved.getHeadImgPath()).isFile());
        assertEquals("张三", text(activity, R.id.name_tv));
        // The info line joins company and position with a comma.
        assertEquals("示例公司,工程师", text(activity, R.id.info_tv));
        // edited again: the stored account is updated, not added a second time
        form.findViewById(R.id.register_tv).performClick();
        ((EditText) form.findViewById(R.id.name_et)).setText("李四");
        form.findViewById(R.id.register_tv).performClick();
        assertEquals("李四", DBManager.instance(app).selectAccount().getName());

        // a claimed ticket shows its QR code
        form.findViewById(R.id.back_tv).performClick();
        // A stored code is enough: after leaving the tab and selecting it again, ticket.jpg is in
        // the location file directory and its image is shown.
        SPUtils.instance(app).setTicketQrCode("ORDER-1");
        tab(activity, R.id.home_page_ll);
        tab(activity, R.id.mine_ll);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ticket_ll).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_ticket_tv).getVisibility());
        assertTrue(new File(LocationApi.FILE_DIR, "ticket.jpg").isFile());
        assertNotNull(((ImageView) activity.findViewById(R.id.ticket_qr_iv)).getDrawable());
    }

    /**
     * Clicks a tab, then runs posted work so the fragment switch finishes before any view is read.
     */
    private static void tab(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
