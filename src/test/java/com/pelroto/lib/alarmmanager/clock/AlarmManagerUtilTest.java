/*
 * Schedules two alarms for today's weekday, one a couple of minutes ahead and one a couple of
 * minutes past, and reads their trigger times from Robolectric's shadow alarm manager: the future
 * one must fall within a day and the past one about a week out. It then fires both, runs the main
 * looper so the receiver handles them, and expects exactly one alarm left, re-armed a week on.
 */
package com.pelroto.lib.alarmmanager.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

/** The next-occurrence rule of setAlarm and the receiver's re-arming of a repeating alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmManagerUtilTest {

    /**
     * One day in milliseconds; every bound below is a multiple of it, so "next week" means more
     * than 6 and at most 7 days ahead.
     */
    static final long DAY = AlarmManager.INTERVAL_DAY;

    @Test
    public void todaysWeekdayIsTodayUntilTheTimePassesThenNextWeekAndARepeatReArms() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Calendar now = Calendar.getInstance();
        // Calendar numbers Sunday 1 to Saturday 7; for a Monday (2) this gives (2 + 5) % 7 + 1 =
        // 1, and for a Sunday (1) it gives 6 % 7 + 1 = 7.
        int week = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1; // today as 1 (Monday)..7 (Sunday)
        Calendar later = Calendar.getInstance();
        later.add(Calendar.MINUTE, 2);
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.MINUTE, -2);
        // When shifting by two minutes crosses midnight, later moves to three minutes past and
        // earlier to three minutes ahead, so their roles swap; this is why the checks use min and
        // max rather than first and second.
        if (later.get(Calendar.DAY_OF_WEEK) != now.get(Calendar.DAY_OF_WEEK)
                || earlier.get(Calendar.DAY_OF_WEEK) != now.get(Calendar.DAY_OF_WEEK)) {
            later.add(Calendar.MINUTE, -5); // near midnight: stay on today
            earlier.add(Calendar.MINUTE, 5);
        }

        AlarmManagerUtil.setAlarm(app, 0, later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), 1, week, "a", 1);
        AlarmManagerUtil.setAlarm(app, 2, earlier.get(Calendar.HOUR_OF_DAY), earlier.get(Calendar.MINUTE), 2, week, "b", 1);
        // Offsets from now, taken without relying on the order in which the two alarms were
        // scheduled.
        long first = alarms.getScheduledAlarms().get(0).getTriggerAtMs() - System.currentTimeMillis();
        long second = alarms.getScheduledAlarms().get(1).getTriggerAtMs() - System.currentTimeMillis();
        // The time still ahead today must fire later today.
        assertTrue(Math.min(first, second) > 0 && Math.min(first, second) < DAY);
        assertTrue(Math.max(first, second) > 6 * DAY && Math.max(first, second) <= 7 * DAY);

        // the weekly one re-arms itself a week on when it fires; the one-off does not
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        // fireAlarm only sends the pending intent; idling the main looper lets the receiver run
        // and re-arm.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        long next = alarms.getScheduledAlarms().get(0).getTriggerAtMs() - System.currentTimeMillis();
        // The one alarm left is the weekly one, set a week from now.
        assertTrue(next > 6 * DAY && next <= 7 * DAY);
    }
}
