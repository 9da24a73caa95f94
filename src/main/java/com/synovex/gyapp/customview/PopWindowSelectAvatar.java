/*
 * Builds a full-width popup with album and camera choices that share the single listener passed
 * in, which tells them apart by view id. Cancel dismisses it, and every dismissal restores the
 * activity window alpha to 1.
 */
package com.synovex.gyapp.customview;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.synovex.gyapp.R;

/**
 * 选择头像来源的弹出窗口：相册（tv_from_photo_album）或拍照（tv_from_camera），点击交给传入的监听。
 */
public class PopWindowSelectAvatar extends PopupWindow {

    public PopWindowSelectAvatar(final Activity activity, View.OnClickListener listener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.pop_select_avatar, null);
        // The popup does not dismiss itself after a choice; the listener must do so if needed.
        view.findViewById(R.id.tv_from_photo_album).setOnClickListener(listener);
        view.findViewById(R.id.tv_from_camera).setOnClickListener(listener);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f, activity);
            }
        });
    }

    /**
     * 设置屏幕透明度
     */
    public void setBackgroundAlpha(float alpha, Activity activity) {
        // 1 leaves the activity window opaque; lower values dim it behind the popup.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }
}
