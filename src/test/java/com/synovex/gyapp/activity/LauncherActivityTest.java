/*
 * Seeds three sessions in different collected and overdue states, then launches LauncherActivity
 * from the launch intent and records each countdown text until the activity finishes. It checks
 * that the countdown opened MainActivity exactly once and started MainService, whose start command
 * posts notification 1020224. It also checks that exactly one alarm is armed, for the only session
 * that is collected and not overdue. fresh() resets the statics first, so database and preference
 * state from other tests does not carry over.
 */
package com.synovex.gyapp.activity;

import static com.synovex.gyapp.AppTestSupport.fresh;
import static com.synovex.gyapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.synovex.gyapp.R;
import com.synovex.gyapp.database.DBManager;
import com.synovex.gyapp.entity.ScheduleBean;
import com.synovex.gyapp.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void countsDownOpensMainStartsTheServiceAndReArmsAlarms() throws Exception {
        final Application app = fresh();
        DBManager db = DBManager.instance(app);
        // collected and not started (a Monday is never overdue), collected and finished, not collected
        add(db, 1, "周一", true);
        add(db, 2, "周四", true);
        add(db, 3, "周二", false);
        // Only session 2 is marked overdue; each bean is written back so the launcher reads the
        // flag from the database.
        for (ScheduleBean bean : db.selectScheduleList()) {
            bean.setOverdue(bean.getScheduleId() == 2);
            db.updateSchedule(bean);
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // one left before its countdown ends opens nothing
        Robolectric.buildActivity(LauncherActivity.class, launch).setup().pause().stop().destroy();
        // This second launcher is the one watched; the first was destroyed before its countdown
        // could end.
        final LauncherActivity launcher = (LauncherActivity) Robolectric
                .buildActivity(LauncherActivity.class, launch).setup().get();
        final TextView timeTv = launcher.findViewById(R.id.time_tv);
        final Set<String> shown = new LinkedHashSet<>();
        // waitFor idles the main looper up to 300 times, 50 ms apart; the linked set keeps each
        // distinct text once, in the order it was seen.
        assertTrue(waitFor(() -> {
            shown.add(timeTv.getText().toString());
            return launcher.isFinishing();
        }));
        // containsAll rather than equality, because other texts may also appear; the message
        // prints what was actually shown.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("3s", "2s", "1s", "0s")));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // No second start proves the destroyed first launcher opened nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records the service start, so the service is created and started here
        // to run its start command.
        Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1020224));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Session 1 is collected and not overdue, session 2 is overdue and session 3 is not
        // collected, so one alarm is expected.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    /**
     * Builds a session with fixed text and times 09:00 to 10:00; only the id, weekday and
     * collected flag vary.
     */
    private static void add(DBManager db, int scheduleId, String week, boolean collected) {
        ScheduleBean bean = new ScheduleBean(scheduleId, "论坛" + scheduleId, "会场", "主办", "2017-05-25",
                week, "09:00", "10:00", "简介");
        bean.setCollected(collected);
        db.addSchedule(bean);
    }
}
