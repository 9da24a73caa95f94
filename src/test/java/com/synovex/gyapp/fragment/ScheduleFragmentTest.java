/*
 * Checks how the schedule tab lists collected sessions and how its edit mode uncollects them. The
 * test seeds three collected sessions and sets one alarm for the not-started one, then opens the
 * tab in the main activity. It checks which rows each tab shows and that deleting a checked row
 * uncollects it and cancels its alarm. The database, the alarm shadow and the activity all use the
 * application from fresh(), so rows added before the activity is built are the ones it shows.
 */
package com.synovex.gyapp.fragment;

import static com.synovex.gyapp.AppTestSupport.fresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pelroto.lib.alarmmanager.clock.AlarmManagerUtil;
import com.synovex.gyapp.R;
import com.synovex.gyapp.activity.MainActivity;
import com.synovex.gyapp.database.DBManager;
import com.synovex.gyapp.entity.ScheduleBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {

    @Test
    public void collectedSessionsByStateAndEditModeUncollects() throws Exception {
        Application app = fresh();
        DBManager db = DBManager.instance(app);
        // a Monday session is never overdue; the forum days of 2017 are over
        String[][] rows = {{"周一", "2017-05-22"}, {"周四", "2017-05-25"}, {"周五", "2017-05-26"}};
        for (int i = 0; i < rows.length; i++) {
            // The ids run from 1 and the titles carry the loop index, so the first row's title
            // matches the alarm text below.
            ScheduleBean bean = new ScheduleBean(i + 1, "论坛" + i, "会场", "主办", rows[i][1], rows[i][0],
                    "09:00", "10:00", "简介");
            bean.setCollected(true);
            db.addSchedule(bean);
        }
        // The first listed session is the Monday one. Its id ties the alarm below to that session,
        // so uncollecting the session can later be seen as the alarm count dropping to zero.
        int notStartedId = db.selectScheduleList().get(0).getId();
        AlarmManagerUtil.setAlarm(app, 0, 9, 0, notStartedId, 1, "论坛0", 2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // One alarm exists before the screen opens, so the zero asserted after the delete can only
        // come from uncollecting that session.
        assertEquals(1, alarms.getScheduledAlarms().size());

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.schedule_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = activity.findViewById(R.id.forume_container);
        // All three collected rows are inflated at once, and the two tabs only toggle their
        // visibility. That is why the count stays 3 while the flags change, in insertion order:
        // Monday first, then the two finished days.
        assertEquals(3, container.getChildCount());
        assertVisible(container, true, false, false);
        activity.findViewById(R.id.finish_tv).performClick();
        assertVisible(container, false, true, true);
        activity.findViewById(R.id.begain_tv).performClick();
        assertVisible(container, true, false, false);

        activity.findViewById(R.id.edit_tv).performClick();
        // Entering edit mode hides the bottom bar.
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        container.getChildAt(0).findViewById(R.id.check_box).performClick();
        activity.findViewById(R.id.delete_tv).performClick();
        // Deleting the single checked row removes its view, leaves two collected rows in the
        // database and clears that session's alarm.
        assertEquals(2, container.getChildCount());
        assertEquals(2, db.selectScheduleListByCollected(true).size());
        assertFalse(db.selectScheduleList().get(0).isCollected());
        assertEquals(0, alarms.getScheduledAlarms().size());
        // select all checks only the shown tab: the finished sessions stay collected
        activity.findViewById(R.id.select_all_tv).performClick();
        activity.findViewById(R.id.delete_tv).performClick();
        assertEquals(2, db.selectScheduleListByCollected(true).size());
    }

    /**
     * Compares each child's visibility with the expected flag at the same index. Only as many
     * children as flags are checked, and a failure message names the row index.
     */
    private static void assertVisible(ViewGroup container, boolean... visible) {
        for (int i = 0; i < visible.length; i++) {
            assertEquals("row " + i, visible[i], container.getChildAt(i).getVisibility() == View.VISIBLE);
        }
    }
}
