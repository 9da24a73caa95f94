/*
 * Shows an alarm reminder screen with the intent's "msg" text and a close control that finishes
 * the activity. The intent's "flag" extra picks the alert: 1 loops the default alarm ringtone, 0
 * vibrates in a repeating pattern, and 2 does both; a missing flag reads as 0. Whatever onCreate
 * starts is stopped in onDestroy, and a field stays null when its alert was not chosen.
 */
package com.pelroto.lib.alarmmanager.clock;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.synovex.gyapp.R;

/**
 * The reminder screen: shows the alarm's message and rings and/or vibrates as its flag says
 * (0 vibrate, 1 ring, 2 both) until it is closed.
 */
public class ClockAlarmActivity extends Activity {
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock_alarm);
        ((TextView) findViewById(R.id.msg_tv)).setText(getIntent().getStringExtra("msg"));
        findViewById(R.id.close_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        int flag = getIntent().getIntExtra("flag", 0);
        if (flag == 1 || flag == 2) {
            // MediaPlayer.create returns null when the ringtone cannot be prepared, hence the
            // check before looping.
            mediaPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        }
        if (flag == 0 || flag == 2) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Pattern: wait 100 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms; repeat index 0
            // restarts the whole pattern until cancel is called.
            vibrator.vibrate(new long[]{100, 1000, 500, 1000}, 0);
        }
    }

    @Override
    protected void onDestroy() {
        // The null checks matter because each alert is created only for some flag values.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        super.onDestroy();
    }
}
