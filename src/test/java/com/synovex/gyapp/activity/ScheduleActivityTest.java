/*
 * Seeds three sessions, two with 2017 dates and clock times and a third whose begin and end are
 * not times, then drives ScheduleActivity. The first test covers the list, the write-back of ended
 * sessions as overdue, filtering by day, and collecting, which schedules or cancels a weekday
 * alarm. The second test fires a collected session's alarm and follows the started intent into
 * ClockAlarmActivity, with its text, vibration and close button. The database is closed after each
 * test.
 */
package com.synovex.gyapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroto.lib.alarmmanager.clock.ClockAlarmActivity;
import com.synovex.gyapp.R;
import com.synovex.gyapp.database.DBManager;
import com.synovex.gyapp.entity.ScheduleBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;
import java.util.List;

/** The forum schedule as HomeFragment opens it (no extras), and the reminder its alarms bring. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest {

    /**
     * Set up before each test and shared by both tests.
     */
    Application app;
    DBManager db;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = DBManager.instance(app);
        // Ids 1 to 3 match rows 0 to 2 of the list below: Thursday 09:30, Friday 14:00, and Sunday
        // with no times.
        db.addSchedule(new ScheduleBean(1, "大数据论坛", "国际会议中心A厅", "主持人", "2017-05-25", "周四", "09:30", "11:30", ""));
        db.addSchedule(new ScheduleBean(2, "云计算论坛", "国际会议中心B厅", "主持人", "2017-05-26", "周五", "14:00", "16:00", ""));
        db.addSchedule(new ScheduleBean(3, "闭幕式", "会展中心", "主持人", "2017-05-28", "周日", "待定", "待定", ""));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        // Closes the database that DBManager.instance opened in setUp.
        db.closeDB();
    }

    @Test
    public void listsFiltersByDayAndCollectSetsTheWeekdayAlarm() {
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        LinearLayout container = activity.findViewById(R.id.container);
        // One row per session, in the order they were added.
        assertEquals(3, container.getChildCount());
        // the timed 2017 sessions are over: written back as overdue, shown as ended
        assertEquals("已结束", ((TextView) container.getChildAt(0).findViewById(R.id.schedule_status_tv)).getText().toString());
        // Only the two timed sessions count as overdue; the untimed one has no time to compare
        // with.
        assertEquals(2, db.selectScheduleListByOverdue(1).size());

        // Filtering to Friday hides row 0 (Thursday) and keeps row 1 (Friday).
        activity.findViewById(R.id.friday_ll).performClick();
        assertEquals(View.GONE, container.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, container.getChildAt(1).getVisibility());
        activity.findViewById(R.id.all_ll).performClick();
        assertEquals(View.VISIBLE, container.getChildAt(0).getVisibility());

        // Collecting row 0 stores it as collected and schedules one alarm at its weekday and begin
        // time.
        container.getChildAt(0).findViewById(R.id.collect_iv).performClick();
        assertEquals(1, db.selectScheduleListByCollected(true).size());
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(set.get(0).getTriggerAtMs());
        assertEquals(Calendar.THURSDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        long ahead = set.get(0).getTriggerAtMs() - System.currentTimeMillis();
        // The next Thursday at 09:30 is after now and at most a week away.
        assertTrue(ahead > 0 && ahead <= 7 * AlarmManager.INTERVAL_DAY);

        // a session without a begin time is collected without an alarm
        container.getChildAt(2).findViewById(R.id.collect_iv).performClick();
        assertEquals(2, db.selectScheduleListByCollected(true).size());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Tapping again uncollects the session and cancels its alarm, leaving only the untimed
        // session collected.
        container.getChildAt(0).findViewById(R.id.collect_iv).performClick();
        assertEquals(1, db.selectScheduleListByCollected(true).size());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void theAlarmOpensTheReminderWithTheSessionText() {
        ScheduleActivity activity = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        LinearLayout container = activity.findViewById(R.id.container);
        // Collects row 1 (Friday 14:00), so its alarm is the only one scheduled.
        container.getChildAt(1).findViewById(R.id.collect_iv).performClick();
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ClockAlarmActivity.class.getName(), started.getComponent().getClassName());
        // The text is the title, then begin--end, then the place, on three lines.
        String text = "云计算论坛\n时间:14:00--16:00\n地点:国际会议中心B厅";
        assertEquals(text, started.getStringExtra("msg"));
        assertEquals(2, started.getIntExtra("flag", 0));

        // Registers the default alarm ringtone with ShadowMediaPlayer (60000 ms long, no
        // preparation delay) so the reminder's player can open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ClockAlarmActivity reminder = Robolectric.buildActivity(ClockAlarmActivity.class, started).setup().get();
        assertEquals(text, ((TextView) reminder.findViewById(R.id.msg_tv)).getText().toString());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Closing the reminder finishes the activity.
        reminder.findViewById(R.id.close_tv).performClick();
        assertTrue(reminder.isFinishing());
    }
}
