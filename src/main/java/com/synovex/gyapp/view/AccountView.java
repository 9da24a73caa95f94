/*
 * Shows the profile form with an avatar and five text fields and reports user actions to an
 * AccountViewEvent listener, which must be set before any click. setRegisterStatus switches
 * between editable and read-only and relabels the button; setAccountBean fills the fields and
 * keeps that bean as the one the view edits. Pressing the button while editing copies the field
 * text into the bean and reports onRegisterEvent(true, bean); while read-only it reports
 * onRegisterEvent(false, bean) without touching the fields or the status, so the listener must
 * call setRegisterStatus to switch back. The avatar asks for a new image only while editing.
 */
package com.synovex.gyapp.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synovex.gyapp.R;
import com.synovex.gyapp.entity.AccountBean;
import com.synovex.gyapp.util.AvatarUtils;
import com.synovex.locationlibrary.customview.CircleImageView;

/**
 * 个人资料表单（“我的”页上层）：头像、姓名、公司、职位、电话、邮箱。
 * 状态 0 未登记：可编辑，按钮“保存”登记；状态 2 已登记：只读，按钮“修改”回到编辑。
 */
public class AccountView extends LinearLayout implements View.OnClickListener {

    public static final int UNREGISTERED = 0;
    /**
     * Only these two values are named; any status other than REGISTERED behaves as editable.
     */
    public static final int REGISTERED = 2;

    private Activity activity;
    private AccountViewEvent event;
    /**
     * A default bean with id -1, so isHasAccount is false until setAccountBean supplies one with a
     * stored id.
     */
    private AccountBean accountBean = new AccountBean();
    private int registerStatus = UNREGISTERED;

    private CircleImageView avatarIv;
    private EditText[] fields;
    private TextView registerTv;

    public AccountView(Context context) {
        super(context);
        initView(context);
    }

    public AccountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        // Clickable so touches on the form are consumed instead of reaching views underneath.
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.view_account, this);
        avatarIv = findViewById(R.id.account_avatar_iv);
        avatarIv.setOnClickListener(this);
        findViewById(R.id.back_tv).setOnClickListener(this);
        registerTv = findViewById(R.id.register_tv);
        registerTv.setOnClickListener(this);
        // The order is fixed: index 0 to 4 is name, company, position, phone, email, which
        // setAccountBean and onClick both rely on.
        fields = new EditText[]{findViewById(R.id.name_et), findViewById(R.id.company_et),
                findViewById(R.id.position_et), findViewById(R.id.tel_et), findViewById(R.id.email_et)};
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setOnAccountViewEventListener(AccountViewEvent event) {
        this.event = event;
    }

    public void setRegisterStatus(int status) {
        registerStatus = status;
        for (EditText field : fields) {
            field.setEnabled(status != REGISTERED);
        }
        registerTv.setText(status == REGISTERED ? "修改" : "保存");
    }

    public void setAccountBean(AccountBean bean) {
        accountBean = bean;
        // A null bean value clears its field, since setText(null) shows empty text.
        String[] values = {bean.getName(), bean.getCompany(), bean.getPosition(), bean.getTel(), bean.getEmail()};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setText(values[i]);
        }
        // A null path keeps whatever image the avatar already shows.
        if (bean.getHeadImgPath() != null) {
            avatarIv.setImageBitmap(AvatarUtils.getLocalBitmap(bean.getHeadImgPath()));
        }
    }

    public void setHeadImgPath(String path) {
        // Stores the path in the current bean so a later register press passes it along with the
        // text.
        accountBean.setHeadImgPath(path);
        avatarIv.setImageBitmap(AvatarUtils.getLocalBitmap(path));
    }

    public boolean isHasAccount() {
        // Any id of 0 or above counts as a stored account; the default -1 does not.
        return accountBean.getId() >= 0;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_tv) {
            // event is used without a null check, so a click before setOnAccountViewEventListener
            // throws.
            event.onHideAccountViewEvent();
        } else if (v.getId() == R.id.account_avatar_iv) {
            if (registerStatus != REGISTERED) {
                event.onSelectAvatarEvent();
            }
        } else if (v.getId() == R.id.register_tv) {
            if (registerStatus == REGISTERED) {
                event.onRegisterEvent(false, accountBean);
                return;
            }
            accountBean.setName(fields[0].getText().toString());
            accountBean.setCompany(fields[1].getText().toString());
            accountBean.setPosition(fields[2].getText().toString());
            accountBean.setTel(fields[3].getText().toString());
            accountBean.setEmail(fields[4].getText().toString());
            // The same bean instance is mutated and passed on each press, so a listener that keeps
            // the reference sees later edits too.
            event.onRegisterEvent(true, accountBean);
        }
    }

    public interface AccountViewEvent {
        void onHideAccountViewEvent();

        void onSelectAvatarEvent();

        void onRegisterEvent(boolean toRegister, AccountBean accountBean);
    }
}
