/*
 * Builds a full-width popup holding five text fields for name, company, position, phone and email.
 * Pressing register copies the current text of each field into a new AccountBean and passes it to
 * the event with true; the popup does not dismiss itself there, so the caller decides. Cancel
 * dismisses it, and every dismissal resets the activity window alpha to 1, undoing any dimming
 * applied through setBackgroundAlpha.
 */
package com.synovex.gyapp.customview;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.synovex.gyapp.R;
import com.synovex.gyapp.entity.AccountBean;

/**
 * 填写个人信息的弹出窗口（姓名、公司、职位、电话、邮箱），注册时通过 onRegisterEvent 返回 AccountBean。
 */
public class PopWindowEditInfos extends PopupWindow {
    private EditText nameEt;
    private EditText companyEt;
    private EditText positionEt;
    private EditText telEt;
    private EditText emailEt;

    public PopWindowEditInfos(final Activity activity, final PopWindowEditInfosEvent event) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popwindow_edit_infos, null);
        nameEt = (EditText) view.findViewById(R.id.name_et);
        companyEt = (EditText) view.findViewById(R.id.company_et);
        positionEt = (EditText) view.findViewById(R.id.position_et);
        telEt = (EditText) view.findViewById(R.id.tel_et);
        emailEt = (EditText) view.findViewById(R.id.email_et);
        view.findViewById(R.id.register_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh bean on each press, so its id stays at the default -1.
                AccountBean accountBean = new AccountBean();
                accountBean.setName(nameEt.getText().toString());
                accountBean.setCompany(companyEt.getText().toString());
                accountBean.setPosition(positionEt.getText().toString());
                accountBean.setTel(telEt.getText().toString());
                accountBean.setEmail(emailEt.getText().toString());
                // Empty fields give empty strings, not null, because each value comes from
                // getText().toString().
                event.onRegisterEvent(true, accountBean);
            }
        });
        view.findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the text fields inside the popup can take keyboard input.
        setFocusable(true);
        // ColorDrawable(0) is fully transparent, so only the layout's own background shows.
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
        // Alpha ranges from 0 to 1 and applies to the whole activity window; for example 0.5 dims
        // it behind the popup.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    public interface PopWindowEditInfosEvent {
        void onRegisterEvent(boolean toRegister, AccountBean accountBean);
    }
}
