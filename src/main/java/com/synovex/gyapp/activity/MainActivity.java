/*
 * Main screen that hosts the bottom-bar fragments, receives in-app message broadcasts and syncs
 * the schedule file. After permissions are granted, or at once below Android M, it registers the
 * device. REGISTER_OK stores the session and asks for the event file version.
 * CHECK_FILE_VERSION_OK downloads the file when that version differs from the stored one.
 * DOWNLOAD_OK imports the file into the database on a worker thread, which saves the version only
 * afterwards. Messages arrive on the "gyapp.service.message_send" action; each is stored and
 * refreshes the unread badge, and sendMsg feeds the same path.
 */
package com.synovex.gyapp.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.synovex.gyapp.R;
import com.synovex.gyapp.database.DBManager;
import com.synovex.gyapp.entity.MessageBean;
import com.synovex.gyapp.entity.ScheduleBean;
import com.synovex.gyapp.fragment.HomeFragment;
import com.synovex.gyapp.fragment.MessageFragment;
import com.synovex.gyapp.fragment.MineFragment;
import com.synovex.gyapp.fragment.ScheduleFragment;
import com.synovex.gyapp.http.ScheduelManageHttpRequest;
import com.synovex.gyapp.view.BottomBar;
import com.synovex.gyapp.view.TitileBar;
import com.synovex.locationlibrary.LocationActivity;
import com.synovex.locationlibrary.api.LocationApi;
import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.http.RegisterManageHttpRequest;
import com.synovex.locationlibrary.util.SPUtils;
import com.synovex.locationlibrary.util.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends Activity implements EasyPermissions.PermissionCallbacks, BottomBar.BottomBarEvent, ScheduleFragment.ScheduleFragmentEvent, MessageFragment.MessageFragmentEvent {


    private static final String TAG = "MainActivity";
    private Activity activity = null;
    private TitileBar titileBar;
    private BottomBar bottomBar;
    private HomeFragment homeFragment;
    private ScheduleFragment scheduleFragment;
    private MessageFragment messageFragment;
    private MineFragment mineFragment;

    /**
     * Tag of the fragment now shown. It starts as "1", the tag setDefaultFragment gives the home
     * fragment; later it is the bottom-bar type as a string, which judgeLeftOrRight parses as an
     * integer.
     */
    private String fragmentTag = "1";

    //权限请求码
    private static final int RC_APP_PERM = 1223;
    private static final int RC_SETTINGS_SCREEN = 1225;

    /**
     * Passed to LocationActivity as its "debug" extra.
     */
    public static final int DEBUG = 0;

    private ScheduelManageHttpRequest scheduelManageHttpRequest = null;
    private int eventVersion = 0; //下载中的日程文件版本,导入完成后才保存
    private RegisterManageHttpRequest registerManageHttpRequest = null;

    /**
     * Both HTTP helpers report back through this handler, and msg.what selects the step of the
     * register, version check and download chain.
     */
    private Handler netHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == Constant.CONNECT_TIEMOUT_CODE) {

                Log.e(TAG, "连接服务器超时");

                Toast.makeText(activity, "网络连接超时,请检测网络是否连接。", Toast.LENGTH_SHORT).show();

            } else if (msg.what == Constant.REGISTER_OK_CODE) {

                try {

                    JSONObject jsonObject = new JSONObject(msg.getData().getString("result"));
                    // Session and registered state live in static fields of
                    // RegisterManageHttpRequest. The version check is issued only after
                    // registration succeeds, so every later request follows a successful register.
                    RegisterManageHttpRequest.APP_SESSION = jsonObject.getString("response");
                    RegisterManageHttpRequest.REGISTERED = true;

                    Log.e(TAG, "register=" + RegisterManageHttpRequest.REGISTERED);

                    scheduelManageHttpRequest.checkFileVersion("event");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (msg.what == Constant.UNREGISTER_OK_CODE) {

                RegisterManageHttpRequest.APP_SESSION = null;
                RegisterManageHttpRequest.REGISTERED = false;

                Log.e(TAG, "注销");

            } else if (msg.what == Constant.DOWNLOAD_OK_CODE) {

                Log.e(TAG, msg.getData().getString("result"));

                // Only the text between the first and second ":" of the result is used as the file
                // path.
                String path = msg.getData().getString("result").split(":")[1];

                readFileDataToDB(path);


            } else if (msg.what == Constant.CHECK_FILE_VERSION_OK_CODE) {

                Log.e(TAG, msg.getData().getString("result"));

                try {
                    JSONObject jsonObject = new JSONObject(msg.getData().getString("result"));

                    if (jsonObject.getInt("code") == 200) {

                        int version = Integer.parseInt(jsonObject.getString("response"));

                        // For example, with stored version 3, a server version of 4 starts a
                        // download, while 3 does nothing. The new version is held in eventVersion
                        // rather than saved, so a failed import leaves the old one in place.
                        if (version != SPUtils.instance(activity).getEventVersion()) {

                            eventVersion = version;
                            scheduelManageHttpRequest.downloadFile("event", LocationApi.FILE_DIR);

                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.e(TAG, "creat main activity");

        LocationApi.keepNoTitle(this);
        LocationApi.keepFullScreen(this);
        LocationApi.keepScreenOn(this);

        setContentView(R.layout.activity_main);

        initView();

        setDefaultFragment();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("gyapp.service.message_send");
        // From Android 13 the receiver is registered as not exported. Older versions accept only
        // senders holding this app's ".permission.MESSAGE" permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, intentFilter, getPackageName() + ".permission.MESSAGE", null);
        }

        // Runtime permissions exist from M on. Below M the helpers are created and registration
        // starts directly, as permissionTask does once permissions are held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Log.e(TAG, "android version is not smaller than Build.VERSION_CODES.M");

            permissionTask();

        } else {

            scheduelManageHttpRequest = new ScheduelManageHttpRequest(netHandler);
            registerManageHttpRequest = new RegisterManageHttpRequest(netHandler);

            registerManageHttpRequest.register("YOUR_APP_ID", LocationApi.getDeviceImei(this));

        }


    }

    /**
     * Stores each received message and reloads the message list if that fragment exists, then
     * refreshes the unread badge from the database count. Intents without a MessageBean under
     * "msg" are ignored.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            MessageBean messageBean = (MessageBean) intent.getSerializableExtra("msg");

            if (messageBean != null) {

                Log.e(TAG, messageBean.toString());

                DBManager.instance(activity).addMessage(messageBean);

                if (messageFragment != null) {

                    messageFragment.loadData();

                }

                bottomBar.setUnreadMsgCountTv(DBManager.instance(activity).selectUnreadMessageCount());

            }

        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        boolean isFirst = SPUtils.instance(activity).getBoolOfKey("is_first", true);

        // The first-run flag is cleared before the two welcome messages are sent. The badge for
        // them is updated by broadcastReceiver when the broadcasts arrive, not here.
        if (isFirst) {

            SPUtils.instance(activity).setKeyAndBool("is_first", false);

            sendMsg("Example Co.", "感谢您使用我们开发的app~");
            sendMsg("Example Co.", "查看该条信息详情有机会免费领取数博会门票哦~~点击首页轮播图体验数博会虚拟展位也有机会获得免费门票哦~~");

        } else {

            bottomBar.setUnreadMsgCountTv(DBManager.instance(activity).selectUnreadMessageCount());

        }

    }

    private void initView() {

        activity = this;

        titileBar = (TitileBar) findViewById(R.id.title_bar);
        titileBar.setBackBtnVisible(false);
        titileBar.setVisibility(View.GONE);

        bottomBar = (BottomBar) findViewById(R.id.bottom_bar);
        bottomBar.setOnBottomBarEvent(this);

    }

    /***设置默认的Fragment**/
    private void setDefaultFragment() {

        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        homeFragment = new HomeFragment();
        // Home is registered under tag "1", matching the initial fragmentTag, so the first switch
        // can find and hide it.
        transaction.replace(R.id.fragment_container, homeFragment, "1");
        transaction.commit();

    }

    private void setFragmentToActivity(Fragment fragment, String tag) {

        //得到Fragment管理器
        FragmentManager fm = getFragmentManager();

        //判断如果当前要显示的fragment并不是已经显示的fragment
        if (fm.findFragmentByTag(fragmentTag) != fragment) {

            FragmentTransaction transaction = fm.beginTransaction();

            // True when the next tag is not greater than the current one. For example, from "3" to
            // "1", 1 - 3 = -2, so the right-slide animations are used; from "3" to "4", the
            // left-slide ones are used.
            if (judgeLeftOrRight(tag)) {

                transaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit, 0, 0);

            } else {

                transaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit, 0, 0);

            }

            //判断如果当前要显示的fragment还没有被添加进去那么就添加进去,并且将上一个fragment隐藏掉
            if (!fragment.isAdded()) {

                // A fragment is added the first time it is shown and only shown after that. The
                // previous one is hidden, not removed, so each fragment keeps its view state
                // between switches.
                transaction.hide(fm.findFragmentByTag(fragmentTag)).add(R.id.fragment_container, fragment, tag).commit();

                //否则
            } else {

                //先将上一个fragment隐藏掉之后,然后显示出你要显示的fragment
                transaction.hide(fm.findFragmentByTag(fragmentTag)).show(fragment).commit();
            }

            // Updated after commit so that the next switch hides this fragment.
            fragmentTag = tag;

        }

    }

    private boolean judgeLeftOrRight(String nextFragmentTag) {

        int currentTag = Integer.parseInt(fragmentTag);
        int nextTag = Integer.parseInt(nextFragmentTag);

        return (nextTag - currentTag) <= 0 ? true : false;

    }

    /**
     * EasyPermissions calls this method again once every permission in RC_APP_PERM is granted, so
     * the registration branch also runs after the user accepts.
     */
    @AfterPermissionGranted(RC_APP_PERM)
    public void permissionTask() {

        String[] perms = {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_SMS,
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(this, perms)) {
            // Have permission, do the thing!
            Log.e(TAG, "Have permission, do the thing!");

            scheduelManageHttpRequest = new ScheduelManageHttpRequest(netHandler);
            registerManageHttpRequest = new RegisterManageHttpRequest(netHandler);

            registerManageHttpRequest.register("YOUR_APP_ID", LocationApi.getDeviceImei(this));

        } else {
            // Ask for one permission

            Log.e(TAG, "Ask for one permission!");
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_camera), RC_APP_PERM, perms);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted,
        // onPermissionsDenied and the @AfterPermissionGranted method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.e(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        Log.e(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Only a permanent denial opens the settings dialog. On a normal denial nothing more
        // happens, and registration waits until permissionTask runs again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.title_settings_dialog))
                    .setPositiveButton(getString(R.string.setting))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setRequestCode(RC_SETTINGS_SCREEN)
                    .build()
                    .show();
        }

    }

    @Override
    public void onBottomBarEvent(int type) {

        // The navigation entry opens LocationActivity instead of a fragment, so fragmentTag and
        // the shown fragment stay unchanged.
        if (type == BottomBar.NAVIGATION_INDEX) {

            Intent intent = new Intent(getApplicationContext(), LocationActivity.class);
            intent.putExtra("debug", DEBUG);
            intent.putExtra("siteType", -1);
            startActivity(intent);

        } else if (type == BottomBar.HOME_INDEX) {

            if (homeFragment == null) {

                homeFragment = new HomeFragment();

            }

            setFragmentToActivity(homeFragment, type + "");

        } else if (type == BottomBar.SCHEDULE_INDEX) {

            // Fragments are created lazily. One that already exists reloads its data before being
            // shown again.
            if (scheduleFragment == null) {

                scheduleFragment = new ScheduleFragment();

            } else {

                scheduleFragment.refreshData();

            }

            setFragmentToActivity(scheduleFragment, type + "");

        } else if (type == BottomBar.MESSGAE_INDEX) {

            if (messageFragment == null) {

                messageFragment = new MessageFragment();

            } else {

                messageFragment.loadData();

            }

            setFragmentToActivity(messageFragment, type + "");

        } else if (type == BottomBar.MINE_INDEX) {

            if (mineFragment == null) {

                mineFragment = new MineFragment();

            } else {

                mineFragment.loadData();

            }

            setFragmentToActivity(mineFragment, type + "");

        }

    }

    @Override
    public void onHideBottomBar(boolean isShow) {

        bottomBar.setVisibility(isShow ? View.VISIBLE : View.GONE);

    }

    /**
     * Set by the first back press; a second press while it is true finishes the activity.
     */
    private boolean isExit = false;
    private Handler cancleExitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            isExit = false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.e(TAG, "keyCode = " + keyCode + ", event = " + event.getCharacters());

        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            // Clears isExit after 3000 ms, so the two presses must fall within three seconds to
            // exit.
            cancleExitHandler.sendEmptyMessageDelayed(0, 3000);
        } else {

            finish();
        }

        // Back is consumed without calling super, so only the double-press path above can close
        // the screen.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Warns when collected schedules exist. The query must run before closeDB below.
        if (DBManager.instance(this).selectScheduleListByCollected(true).size() > 0) {

            Toast.makeText(activity, "应用退出后将无法收到日程提醒...", Toast.LENGTH_LONG).show();

        }

        DBManager.instance(getApplicationContext()).closeDB();

        if (registerManageHttpRequest != null) {
            // The helper exists only if registration was started, so unregister is skipped when
            // permissions were never granted.
            registerManageHttpRequest.unregister(null, null);
        }

        unregisterReceiver(broadcastReceiver);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Activity results reach mineFragment only while the current tag is "5".
        if (mineFragment != null) {

            if (fragmentTag.equals("5")) {

                mineFragment.onActivityResult(requestCode, resultCode, data);

            }

        }
    }


    /**
     * Imports the downloaded schedule file on a new thread, line by line as UTF-8. Lines
     * containing "ID,Theme" are taken as the header and skipped, and each other line becomes a
     * ScheduleBean added to the database.
     */
    public void readFileDataToDB(final String path) {

        new Thread(new Runnable() {

            @Override
            public void run() {

                //读取文件
                File urlFile = new File(path);
                try (InputStreamReader isr = new InputStreamReader(new FileInputStream(urlFile), "UTF-8");
                     BufferedReader br = new BufferedReader(isr)) {
                    String strLine = "";
                    //分行读取文本
                    while ((strLine = br.readLine()) != null) {

                        Log.e(TAG, strLine);

                        if (strLine.contains("ID,Theme")) {
                            continue;
                        }

                        // The -1 limit keeps trailing empty fields. For example,
                        // "5,a,b,c,d,e,f,g," splits into 9 elements ending in "" rather than 8, so
                        // arr[8] still exists.
                        String[] arr = strLine.split(",", -1);

                        try {
                            // Columns 0 to 8 are used; column 5 is passed before column 4. Rows
                            // with a non-numeric id or fewer than 9 fields are caught below and
                            // skipped without stopping the import.
                            ScheduleBean scheduleBean = new ScheduleBean(Integer.parseInt(arr[0]), arr[1], arr[2], arr[3], arr[5], arr[4], arr[6], arr[7], arr[8]);

                            Log.e(TAG, scheduleBean.toString());

                            DBManager.instance(activity).addSchedule(scheduleBean);
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) { //空行或格式错误的行跳过
                            e.printStackTrace();
                        }

                    }

                    // Reached only after every line has been read. If the file fails to open or
                    // read, the stored version stays old and the next check downloads the file
                    // again.
                    SPUtils.instance(activity).setEventVersion(eventVersion);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }).start();

    }

    /**
     * Stamps the message with the current time and sends it on the same action broadcastReceiver
     * listens for, so local messages are stored and counted the same way as incoming ones.
     */
    public void sendMsg(String sender, String content) {

        MessageBean messageBean = new MessageBean();

        messageBean.setSender(sender);
        messageBean.setContent(content);
        messageBean.setTime(TimeUtils.getCurrentTime());

        Intent intent = new Intent("gyapp.service.message_send");
        Bundle bundle = new Bundle();
        bundle.putSerializable("msg", messageBean);
        intent.putExtras(bundle);
        activity.sendBroadcast(intent);

    }

    @Override
    public void reportMsgRead(MessageBean messageBean) {

        // Recounts unread messages from the database after a fragment reports one as read.
        bottomBar.setUnreadMsgCountTv(DBManager.instance(activity).selectUnreadMessageCount());

    }


}
