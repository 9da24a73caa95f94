/*
 * Shows the user's profile summary (avatar, name, company and position) and a ticket QR image, and
 * hosts an AccountView for editing the account. loadData reads the account row from the database,
 * where an id below zero means none is stored, and reads the ticket code from preferences,
 * generating ticket.jpg under LocationApi.FILE_DIR when needed. Tapping the avatar or skip icon
 * swaps the summary panel for the AccountView, which reports back through AccountViewEvent to
 * hide, to pick an avatar or to register. An avatar flows from a gallery or camera popup, through
 * onActivityResult and a Handler into cropping, and the cropped path goes back to the AccountView.
 */
package com.synovex.gyapp.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.client.android.QuickCodeUtils;
import com.synovex.gyapp.R;
import com.synovex.locationlibrary.customview.CircleImageView;
import com.synovex.gyapp.customview.PopWindowSelectAvatar;
import com.synovex.gyapp.database.DBManager;
import com.synovex.gyapp.entity.AccountBean;
import com.synovex.gyapp.util.AvatarUtils;
import com.synovex.gyapp.view.AccountView;
import com.synovex.locationlibrary.api.LocationApi;
import com.synovex.locationlibrary.http.RegisterManageHttpRequest;
import com.synovex.locationlibrary.util.FileUtils;
import com.synovex.locationlibrary.util.SPUtils;
import com.synovex.locationlibrary.util.StringUtils;

import java.io.File;

/**
 * 我的信息设置
 */
public class MineFragment extends Fragment implements View.OnClickListener,
        AccountView.AccountViewEvent {

    private static final String TAG = "MineFragment";

    View view;

    Activity activity;

    RelativeLayout mineRL;
    CircleImageView avatarIv;
    ImageView skipIv;
    TextView nameTv;
    TextView infosTv;
    TextView noTicketTv;
    LinearLayout ticketLL;
    ImageView ticketQrIv;

    AccountView accountView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_mine, container, false);
        activity = getActivity();
        // initView must come first, because loadData fills the views it binds.
        initView();
        loadData();

        return view;
    }

    private void initView() {
        mineRL = (RelativeLayout) view.findViewById(R.id.mine_rl);
        avatarIv = view.findViewById(R.id.avatar_iv);
        avatarIv.setOnClickListener(this);
        skipIv = view.findViewById(R.id.skip_iv);
        skipIv.setOnClickListener(this);
        nameTv = view.findViewById(R.id.name_tv);
        infosTv = view.findViewById(R.id.info_tv);
        noTicketTv = view.findViewById(R.id.no_ticket_tv);
        ticketLL = view.findViewById(R.id.ticket_ll);
        ticketQrIv = view.findViewById(R.id.ticket_qr_iv);

        accountView = view.findViewById(R.id.account_view);
        accountView.setActivity(activity);
        // The editor starts hidden; onClick reveals it in place of the summary panel.
        accountView.setVisibility(View.INVISIBLE);
        accountView.setOnAccountViewEventListener(this);

    }

    public void loadData() {
        AccountBean accountBean = DBManager.instance(activity).selectAccount();
        // A negative id means no stored account, so a prompt replaces the name, the details line
        // is hidden and the editor is set to unregistered.
        if (accountBean.getId() < 0) {
            nameTv.setText("请填写个人资料");
            infosTv.setVisibility(View.INVISIBLE);
            //有无注册界面控制
            accountView.setRegisterStatus(AccountView.UNREGISTERED);
        } else {
            // A non-empty stored path loads that image file; otherwise the bundled default avatar
            // is used.
            if (!StringUtils.instance().checkEmpty(accountBean.getHeadImgPath())) {
                avatarIv.setImageBitmap(AvatarUtils.getLocalBitmap(accountBean.getHeadImgPath()));
            } else {
                avatarIv.setImageResource(R.mipmap.avatar);
            }
            nameTv.setText(accountBean.getName());
            infosTv.setVisibility(View.VISIBLE);
            // The details line joins the two fields with a comma and no space, for example
            // "Sales,Manager".
            infosTv.setText(accountBean.getCompany() + "," + accountBean.getPosition());
            accountView.setAccountBean(accountBean);
            //有无注册界面控制
            accountView.setRegisterStatus(RegisterManageHttpRequest.REGISTERED ? AccountView.REGISTERED : AccountView.UNREGISTERED);
        }

        String qrCodeStr = SPUtils.instance(activity).geTicketQrCode();
        // Without a stored code, an existing ticket.jpg is still shown; only when neither the code
        // nor the file exists does the no-ticket text appear.
        if (qrCodeStr == null) {
            //判断文件是否存在
            if (FileUtils.checkFileExist(LocationApi.FILE_DIR + "/ticket.jpg")) {
                //用户有无登记界面控制
                noTicketTv.setVisibility(View.GONE);
                ticketLL.setVisibility(View.VISIBLE);
                ticketQrIv.setImageBitmap(AvatarUtils.getLocalBitmap(LocationApi.FILE_DIR + "/ticket.jpg"));
            } else {
                //用户有无登记界面控制
                noTicketTv.setVisibility(View.VISIBLE);
                ticketLL.setVisibility(View.GONE);
            }
        } else {
            //用户有无登记界面控制
            noTicketTv.setVisibility(View.GONE);
            // With a stored code, the 200 by 200 image is generated only when the file is absent;
            // an existing file is reused as it is.
            ticketLL.setVisibility(View.VISIBLE);

            //判断文件是否存在
            if (!FileUtils.checkFileExist(LocationApi.FILE_DIR + "/ticket.jpg")) {
                //生成二维码
                QuickCodeUtils.createQRImage(qrCodeStr, 200, 200, null,
                        LocationApi.FILE_DIR + "/ticket.jpg");
            }

            ticketQrIv.setImageBitmap(AvatarUtils.getLocalBitmap(LocationApi.FILE_DIR + "/ticket.jpg"));
        }
    }

    @Override
    public void onClick(View v) {
        // The swap runs only while the summary panel is visible, so repeated taps do nothing
        // extra.
        if ((v.getId() == R.id.skip_iv || v.getId() == R.id.avatar_iv)){
            if (mineRL.getVisibility() == View.VISIBLE) {
                mineRL.setVisibility(View.INVISIBLE);
                accountView.setVisibility(View.VISIBLE);
                ((ScheduleFragment.ScheduleFragmentEvent) activity).onHideBottomBar(false);
            }
        } else if (v.getId() == R.id.tv_from_photo_album) {
            // The two photo buttons belong to the popup built in onSelectAvatarEvent, which passes
            // this fragment as their click listener, so popWindow is already set when they fire.
            popWindow.dismiss();
            AvatarUtils.instance().doPickPhotoFromGallery(activity);
        } else  if (v.getId() == R.id.tv_from_camera) {
            popWindow.dismiss();
            // The camera is started only when external storage is mounted; otherwise the popup
            // closes and nothing else happens.
            String status = Environment.getExternalStorageState();
            if (status.equals(Environment.MEDIA_MOUNTED)) {
                AvatarUtils.instance().doTakePhotoFromCamera(activity);
            }
        }
    }

    @Override
    public void onHideAccountViewEvent() {
        // This reverses the swap made in onClick and calls the host's onHideBottomBar with true.
        mineRL.setVisibility(View.VISIBLE);
        accountView.setVisibility(View.INVISIBLE);
        ((ScheduleFragment.ScheduleFragmentEvent) activity).onHideBottomBar(true);
    }

    /**
     * Assigned in onSelectAvatarEvent and dismissed from onClick, so it holds the most recently
     * shown popup.
     */
    PopWindowSelectAvatar popWindow;
    @Override
    public void onSelectAvatarEvent() {
        Log.e(TAG, "onSelectAvatarEvent");
        popWindow = new PopWindowSelectAvatar(activity, this);
        popWindow.showAtLocation(activity.getWindow().getDecorView(),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Dims the window behind the popup to half opacity.
        popWindow.setBackgroundAlpha(0.5f, activity);
    }

    @Override
    public void onRegisterEvent(boolean toRegister, AccountBean accountBean) {
        Log.e(TAG, "onRegisterEvent --> toRegister=" + toRegister + ", accountBean=" + accountBean.toString());
        // Registering saves the bean, updating the row when the editor already has an account and
        // otherwise inserting it and storing the returned id on the bean. It then refreshes the
        // summary the same way loadData does.
        if (toRegister) {
            accountView.setRegisterStatus(AccountView.REGISTERED);
            if (accountView.isHasAccount()) {
                DBManager.instance(activity).updateAccount(accountBean);
            } else {
                accountBean.setId(DBManager.instance(activity).addAccount(accountBean));
            }
            if (StringUtils.instance().checkEmpty(accountBean.getHeadImgPath())) {
                avatarIv.setImageResource(R.mipmap.avatar);
            } else {
                avatarIv.setImageBitmap(AvatarUtils.getLocalBitmap(accountBean.getHeadImgPath()));
            }
            nameTv.setText(accountBean.getName());
            infosTv.setVisibility(View.VISIBLE);
            infosTv.setText(accountBean.getCompany() + "," + accountBean.getPosition());

        } else {
            // Declining only marks the editor as unregistered; nothing is written to the database.
            accountView.setRegisterStatus(AccountView.UNREGISTERED);
        }
    }

    //获取头像相关
    Handler startToCropImgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The uri string arrives in the message's data under the key "uri"; a missing or empty
            // value skips cropping.
            String uri = msg.getData().getString("uri");
            if (!StringUtils.instance().checkEmpty(uri)) {
                AvatarUtils.instance().doCropPhoto(activity, Uri.parse(uri));
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Three request codes are handled: the crop result, a gallery pick and a camera shot. The
        // crop result must carry a "data" extra, and its saved path is handed to the editor.
        if (requestCode == AvatarUtils.PHOTO_CROPPED) {
            if (data != null && data.getExtras() != null && data.getExtras().get("data") != null) {
                String headImgPath= AvatarUtils.instance().getCropPath(data);
                accountView.setHeadImgPath(headImgPath);
                Log.e(TAG, "headImgPath = " + headImgPath);
            }
        } else if (requestCode == AvatarUtils.PHOTO_PICKED_FROM_GALLERY) {
            // A gallery pick must return a uri; it goes to startToCropImg with
            // startToCropImgHandler, whose message later starts the crop.
            if (data != null && data.getData() != null) {
                Uri headImgUri = data.getData();
                AvatarUtils.instance().startToCropImg(startToCropImgHandler, headImgUri);
            }
        } else if (requestCode == AvatarUtils.PHOTO_PICKED_WITH_CAMERA && resultCode == Activity.RESULT_OK){

            // The camera branch reads the photo from the fixed camera file path, not from the
            // returned intent. A cancelled camera leaves no photo, so nothing is cropped.
            Uri headImgUri = Uri.fromFile(new File(AvatarUtils.instance().getCameraImgPath()));
            // The camera photo takes the same Handler route into cropping as a gallery pick.
            AvatarUtils.instance().startToCropImg(startToCropImgHandler, headImgUri);

            Log.e(TAG, "uri = " + headImgUri.toString());

        }
    }

}
