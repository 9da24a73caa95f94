/*
 * Splash screen shown at start-up. A one-second Timer posts to a main-thread Handler that counts a
 * label down from duration and opens MainActivity once the count passes zero. While the countdown
 * runs, onCreate opens the database, re-arms alarms for collected schedules that are not overdue,
 * creates the app file folder on external storage and starts MainService. finishLauncher does its
 * work only while timer is non-null, so it takes effect once.
 */
package com.synovex.gyapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.pelroto.lib.alarmmanager.clock.AlarmManagerUtil;
import com.synovex.gyapp.R;
import com.synovex.gyapp.database.DBManager;
import com.synovex.gyapp.entity.ScheduleBean;
import com.synovex.gyapp.service.MainService;
import com.synovex.locationlibrary.api.LocationApi;
import com.synovex.locationlibrary.contant.Constant;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LauncherActivity extends Activity implements OnBannerListener, ViewPager.OnPageChangeListener {

    private static final String TAG = "LauncherActivity";

    Banner banner;

    String[] bannerUrls = null;

    TextView timeTv;
    /**
     * Seconds left on the countdown label. With 3, the ticks show "3s", "2s", "1s" and "0s",
     * leaving duration at -1, and the fifth tick finishes the launcher, so the splash stays about
     * four seconds.
     */
    int duration = 3;
    /**
     * Seconds per banner page; loadData multiplies it by the banner count to size duration.
     */
    int delay = 3;
    Timer timer = null;
    TimerTask timerTask = null;
    /**
     * TimerTask runs on the Timer's own thread, so it only posts an empty message here. The label
     * update and the activity switch then happen on the thread that created this Handler, which is
     * the main thread during activity construction.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (duration > -1) {

                timeTv.setText(duration + "s");

                duration--;

            } else {

                finishLauncher();

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //无标题栏,全屏显示没有状态栏,屏幕常亮
        LocationApi.keepNoTitle(this);
        LocationApi.keepFullScreen(this);
        LocationApi.keepScreenOn(this);

        setContentView(R.layout.activity_launcher);

        initView();

        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {

                handler.sendEmptyMessage(0);

            }
        };

        // First tick at once, then every 1000 ms.
        timer.schedule(timerTask, 0, 1000);

        DBManager.instance(this);

        resetAlarm();

        // FILE_DIR is a static field that MainActivity later passes as the download folder, so it
        // is set before MainService starts and before MainActivity can run.
        LocationApi.FILE_DIR = Environment.getExternalStorageDirectory().toString() + File.separator + Constant.APP_FILE_PATH;

        File fileDir = new File(LocationApi.FILE_DIR);
        // mkdir creates only the last folder level, and its result is not checked.
        fileDir.mkdir();

        Intent serviceIntent = new Intent(this, MainService.class);
        startService(serviceIntent);
    }

    /**
     * Sizes the countdown to the banner list. For example, 4 URLs times a delay of 3 gives a
     * duration of 12 seconds.
     */
    private void loadData() {

        bannerUrls = getResources().getStringArray(R.array.laucher_url_arr);

        duration = bannerUrls.length * delay;

    }

    private void initView() {

        timeTv = (TextView) findViewById(R.id.time_tv);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the ticks when the activity goes away. Nulling timer also makes any message
        // already queued in handler reach finishLauncher with no effect.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void OnBannerClick(int position) {

        // A click on the last banner page ends the splash early; clicks on other pages do nothing.
        if (position == bannerUrls.length - 1) {

            finishLauncher();

        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.e(TAG, "keyCode = " + keyCode + ", event = " + event.getCharacters());

        // Back is swallowed without calling super, so the splash cannot be left with the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return false;

        }

        return super.onKeyDown(keyCode, event);
    }

    private void finishLauncher() {

        // Guards against repeated calls: after cancel, messages already queued still arrive, but
        // timer is null by then, so MainActivity starts only once.
        if (timer != null) {

            timer.cancel();
            timer = null;

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);

            finish();

        }

    }

    private void resetAlarm() {

        // Each matching schedule gets an alarm whose id is the schedule id, at the hour and minute
        // parsed from its begin time. For example, "09:30" gives hour 9 and min 30, and the
        // weekday label is mapped by getWeekNum.
        List<ScheduleBean> scheduleBeenList = DBManager.instance(this).selectScheduleListByCollected(true);

        if (scheduleBeenList.size() > 0) {

            for (ScheduleBean scheduleBean : scheduleBeenList) {

                // Schedules whose begin time lacks ":" are skipped. A time with a non-numeric part
                // before or after the colon would make parseInt throw.
                if (!scheduleBean.isOverdue() && scheduleBean.getBegainTime().contains(":")) {

                    String[] arr = scheduleBean.getBegainTime().split(":");

                    int hour = Integer.parseInt(arr[0]);
                    int min = Integer.parseInt(arr[1]);

                    Log.e(TAG, "resetAlarm-->" + scheduleBean.getDate() + " " + scheduleBean.getBegainTime());

                    AlarmManagerUtil.setAlarm(this, 0, hour, min, scheduleBean.getId(), getWeekNum(scheduleBean.getWeek()), scheduleBean.getTheme(), 2);

                }

            }

        }

    }

    /**
     * Maps the Chinese weekday labels 周一 through 周日 to 1 through 7, with Monday as 1. Any other
     * label also yields 1.
     */
    private int getWeekNum(String week) {

        int weekNum = 1;

        if (week.equals("周一")) {

            weekNum = 1;

        } else if (week.equals("周二")) {

            weekNum = 2;

        } else if (week.equals("周三")) {

            weekNum = 3;

        } else if (week.equals("周四")) {

            weekNum = 4;

        } else if (week.equals("周五")) {

            weekNum = 5;

        } else if (week.equals("周六")) {

            weekNum = 6;

        } else if (week.equals("周日")) {

            weekNum = 7;

        }

        return weekNum;

    }


}
