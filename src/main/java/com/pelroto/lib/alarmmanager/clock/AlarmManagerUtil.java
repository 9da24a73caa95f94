package com.pelroto.lib.alarmmanager.clock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Sets and cancels the reminder alarms. Each alarm is a broadcast with ALARM_ACTION to
 * ClockAlarmReceiver, its request code being the alarm id, so cancelAlarm(context, ALARM_ACTION,
 * id) finds it again.
 */
public class AlarmManagerUtil {
    public static final String ALARM_ACTION = "com.pelroto.alarm.clock";

    /**
     * Fires the intent at triggerAtMillis; the intent carries its alarm id under "id".
     */
    public static void setAlarmTime(Context context, long triggerAtMillis, Intent intent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = PendingIntent.getBroadcast(context, intent.getIntExtra("id", 0), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, sender);
    }

    public static void cancelAlarm(Context context, String action, int id) {
        Intent intent = new Intent(action);
        intent.setClass(context, ClockAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    /**
     * @param flag            0 once, 1 every day, 2 every week
     * @param week            1..7 for Monday..Sunday; 0 for the next hour:minute on any day
     * @param soundOrVibrator 0 vibrate, 1 ring, 2 ring and vibrate
     */
    public static void setAlarm(Context context, int flag, int hour, int minute, int id, int week,
                                String tips, int soundOrVibrator) {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Calendar counts Sunday as 1, so Monday (1) is 2 and Sunday (7) is 1.
        while (calendar.getTimeInMillis() <= now
                || (week != 0 && calendar.get(Calendar.DAY_OF_WEEK) != week % 7 + 1)) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        long intervalMillis = flag == 1 ? AlarmManager.INTERVAL_DAY
                : flag == 2 ? AlarmManager.INTERVAL_DAY * 7 : 0;
        Intent intent = new Intent(ALARM_ACTION);
        intent.setClass(context, ClockAlarmReceiver.class);
        intent.putExtra("id", id);
        intent.putExtra("msg", tips);
        intent.putExtra("intervalMillis", intervalMillis);
        intent.putExtra("soundOrVibrator", soundOrVibrator);
        setAlarmTime(context, calendar.getTimeInMillis(), intent);
    }
}
