/*
 * Checks MessageFragment in MainActivity on a fresh app: the two messages present at start, the
 * unread badge, reading a message by opening it, and the edit mode that selects and deletes rows.
 * Every step checks the shared DBManager as well as the views, so the screen and the database must
 * agree after each action.
 */
package com.synovex.gyapp.fragment;

import static com.synovex.gyapp.AppTestSupport.fresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.synovex.gyapp.R;
import com.synovex.gyapp.activity.MainActivity;
import com.synovex.gyapp.activity.ShowInfosActivity;
import com.synovex.gyapp.database.DBManager;
import com.synovex.gyapp.entity.MessageBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {

    @Test
    public void welcomeMessagesArriveAreReadAndDeleted() throws Exception {
        Application app = fresh();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DBManager db = DBManager.instance(app);
        // A fresh app starts with two unread messages, and the badge shows the count as text.
        assertEquals(2, db.selectUnreadMessageCount());
        TextView badge = activity.findViewById(R.id.ball_tv);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        activity.findViewById(R.id.msg_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycleview);
        // Lays out the window so the list's view holders are bound before they are looked up.
        layout(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        String content = ((TextView) row.findViewById(R.id.content_tv)).getText().toString();
        // Opening a row marks it read: unread goes from 2 to 1, and the badge follows without a
        // reload.
        row.performClick();
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowInfosActivity.class.getName(), shown.getComponent().getClassName());
        // infosType 2 is the message page, and the row's text goes in msgTxt.
        assertEquals(2, shown.getIntExtra("infosType", -9));
        assertEquals(content, shown.getStringExtra("msgTxt"));
        assertEquals(1, db.selectUnreadMessageCount());
        assertEquals("1", badge.getText().toString());

        activity.findViewById(R.id.edit_tv).performClick();
        layout(activity);
        // Edit mode shows a check icon on each row, here on row 1, the message that was not
        // opened.
        View check = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.check_iv);
        assertEquals(View.VISIBLE, check.getVisibility());
        check.performClick();
        assertTrue(activity.findViewById(R.id.delete_tv).isEnabled());
        // Deleting the checked row leaves only the opened message, both in the database and in the
        // adapter.
        activity.findViewById(R.id.delete_tv).performClick();
        List<MessageBean> left = db.selectMessageList();
        assertEquals(1, left.size());
        assertEquals(content, left.get(0).getContent());
        assertEquals(1, list.getAdapter().getItemCount());
        // select all, cancel, edit again: nothing is selected
        activity.findViewById(R.id.select_all_tv).performClick();
        activity.findViewById(R.id.cancel_tv).performClick();
        activity.findViewById(R.id.edit_tv).performClick();
        // After cancel and edit, the select-all label is back to its first text and delete is
        // disabled.
        assertEquals("全选", ((TextView) activity.findViewById(R.id.select_all_tv)).getText().toString());
        assertFalse(activity.findViewById(R.id.delete_tv).isEnabled());
    }

    /**
     * Same fixed 1080x1920 pass as in HomeFragmentTest, so the holders exist.
     */
    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
