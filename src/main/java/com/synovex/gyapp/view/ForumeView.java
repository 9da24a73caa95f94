/*
 * Shows one forum entry's name, address and time in an inflated row, with an optional checkbox and
 * collect button, each drawn as an image whose state is kept in a field. The ScheduleBean overload
 * of setForumeInfos stores the bean. setCheckBox writes its delete mark into that bean, and both
 * click listeners pass it, with the id and the new state, to a ForumeViewEvent. The other
 * overloads fill text only and leave the bean null.
 */
package com.synovex.gyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synovex.gyapp.R;
import com.synovex.gyapp.entity.ScheduleBean;

/**
 * 论坛view
 */
public class ForumeView extends LinearLayout {

    private TextView scheduleStatusTv;
    private ImageView checkBox;
    private ImageView collectIv;
    private TextView nameTv;
    private TextView addressTv;
    private TextView timeTv;
    private int id = -1;

    private final static String TAG="ForumeView";
    private boolean checked = false;
    private boolean collected = false;

    /**
     * Null until the ScheduleBean overload runs; setCheckBox dereferences it, so the checkbox must
     * only be used after that call.
     */
    private ScheduleBean scheduleBean = null;

    public ForumeView(Context context) {
        super(context);
        initailView(context);
    }

    public ForumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initailView(context);
    }

    public ForumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initailView(context);
    }

    private void initailView(Context context){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_forum_infos, this);
        scheduleStatusTv = findViewById(R.id.schedule_status_tv);
        checkBox = findViewById(R.id.check_box);
        nameTv = findViewById(R.id.forume_name_tv);
        addressTv = findViewById(R.id.address_tv);
        timeTv = findViewById(R.id.time_tv);
        collectIv = findViewById(R.id.collect_iv);
    }

    public void setForumeInfos(int id, String forumeName, String adderss, String time){
        this.id = id;
        nameTv.setText(forumeName);
        addressTv.setText(adderss);
        timeTv.setText(time);
    }

    public void setForumeInfos(int id, String status, String forumeName, String adderss, String time){
        this.id = id;
        scheduleStatusTv.setText(status);
        nameTv.setText(forumeName);
        addressTv.setText(adderss);
        timeTv.setText(time);
    }

    /**
     * Takes the id from the bean. Collect state and the status label are applied only when the
     * collect button is visible, so showCollectBtn(true) must come first for them to appear.
     */
    public void setForumeInfos(int id, ScheduleBean scheduleBean){
        this.scheduleBean = scheduleBean;
        this.id = scheduleBean.getId();
        if(collectIv.getVisibility() == VISIBLE){
            setCollectStatus(scheduleBean.isCollected());
            // Overdue entries get the ended label on grey, others the not-started label on blue.
            scheduleStatusTv.setText(scheduleBean.isOverdue() ? "已结束" : "未开始");
            scheduleStatusTv.setBackgroundColor(scheduleBean.isOverdue() ?
                    getResources().getColor(R.color.gray_color) :
                    getResources().getColor(R.color.blue_color));
        }
        nameTv.setText(scheduleBean.getTheme());
        addressTv.setText(scheduleBean.getAddress());
        // Joined with single spaces and a double dash; for example, date D, week W, 09:00 and
        // 10:00 give "D W 09:00--10:00".
        String time = scheduleBean.getDate() + " " + scheduleBean.getWeek() + " "
                + scheduleBean.getBegainTime() + "--" + scheduleBean.getEndTime();
        timeTv.setText(time);
    }

    public void showCheckBox(boolean show){
        if(show){
            checkBox.setVisibility(VISIBLE);
        }else{
            checkBox.setVisibility(GONE);
        }
    }

    public void showCollectBtn(boolean show){
        if(show){
            collectIv.setVisibility(VISIBLE);
        }else{
            collectIv.setVisibility(GONE);
        }
    }

    /**
     * Keeps the bean's delete mark in step with the box, so any holder of the same bean sees the
     * choice; no event fires from here.
     */
    public void setCheckBox(boolean check){
        checked = check;
        scheduleBean.setToDelete(check);
        if(check){
            checkBox.setBackgroundResource(R.mipmap.cb_check);
        }else{
            checkBox.setBackgroundResource(R.mipmap.cb_uncheck);
        }
    }

    /**
     * Updates only the field and icon; the bean's collected flag is not changed here.
     */
    public void setCollectStatus(boolean status){
        collected = status;
        if(status){
            collectIv.setBackgroundResource(R.mipmap.collect_pressed);
        }else{
            collectIv.setBackgroundResource(R.mipmap.collect_default);
        }
    }

    public interface ForumeViewEvent{
        void forumeCheckBoxEvent(int id, ScheduleBean scheduleBean, boolean checked);
        void forumeCollectBtnEvent(int id, ScheduleBean scheduleBean, boolean collect);
    }

    public void setCheckBoxListener(final ForumeViewEvent event){
        checkBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles first so the callback gets the new state.
                setCheckBox(!checked);
                event.forumeCheckBoxEvent(id, scheduleBean, checked);
            }
        });
    }

    public void setCollectBtnListener(final ForumeViewEvent event){
        collectIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as the checkbox: the new collected value is reported along with the
                // bean.
                setCollectStatus(!collected);
                event.forumeCollectBtnEvent(id, scheduleBean, collected);
            }
        });
    }
}
