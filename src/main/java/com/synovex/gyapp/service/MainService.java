/*
 * Runs as a started Android service whose visible work is one custom notification. onCreate caches
 * the audio and notification system services that showNotice reads, so they are set before
 * onStartCommand posts the notice under the fixed id 1020224. onDestroy cancels that same id, then
 * sends a broadcast with a custom action string.
 */
package com.synovex.gyapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.synovex.gyapp.R;
import com.synovex.gyapp.activity.MainActivity;
import com.synovex.locationlibrary.util.TimeUtils;

public class MainService extends Service{

    Context mContext;
    private final static String TAG="MainService";
    private AudioManager audioManager;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "creat main service");
        mContext = this.getApplicationContext();
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager)mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "start main service");
        showNotice("Service Runing");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "destroy main service");
        // The id cancelled here must match the one passed to notify in showNotice.
        if(notificationManager != null){
            //取消通知
            notificationManager.cancel(1020224);
        }
        //销毁后立即重启
        Intent sevice = new Intent("gyapp.service.service_restart");
        mContext.sendBroadcast(sevice);
    }


    //  发送通知
    public void showNotice(String info) {
        Notification notification = new Notification();
        notification.icon = R.mipmap.app_icon;
        notification.tickerText = "智航";
        notification.when = System.currentTimeMillis();
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            //播放默认的提示音
            notification.defaults = Notification.DEFAULT_SOUND;
        }
        // Uses |= so the sound flag set just above is kept; in silent mode defaults ends up
        // holding only vibration.
        notification.defaults |= Notification.DEFAULT_VIBRATE;// 设置震动
        //自定义view
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.view_status_bar);
        contentView.setImageViewResource(R.id.icon, R.mipmap.app_icon);
        contentView.setTextViewText(R.id.title, "智航");
        contentView.setTextViewText(R.id.text, info);
        contentView.setTextViewText(R.id.time, TimeUtils.getCurrentTime());
        notification.contentView=contentView;
        Intent intent = new Intent(mContext,MainActivity.class);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls;
        // tapping the notice opens MainActivity.
        notification.contentIntent = PendingIntent.getActivity(mContext, 112233,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The id is the same each time, so every onStartCommand replaces the earlier notice,
        // refreshing its text and time, instead of adding another.
        notificationManager.notify(1020224, notification);
    }
}
