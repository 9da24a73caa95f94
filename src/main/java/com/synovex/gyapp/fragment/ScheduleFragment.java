/*
 * Shows the user's collected schedule entries as ForumeView rows and lets the user filter them and
 * remove them in bulk. loadData or refreshData reads the collected ScheduleBeans from DBManager,
 * recomputes each bean's overdue flag from its weekday label and end time, and writes the flag
 * back. It then builds one row per bean in the same order, so scheduleBeanList and forumeViewList
 * stay index-parallel. The two tab buttons switch between rows not yet overdue and overdue rows.
 * Edit mode shows checkboxes, a select-all toggle and a delete button whose enabled state follows
 * toDeleteCount; deleting clears the collected flag in the database and cancels the alarm of each
 * entry not yet overdue.
 */
package com.synovex.gyapp.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroto.lib.alarmmanager.clock.AlarmManagerUtil;
import com.synovex.gyapp.R;
import com.synovex.gyapp.database.DBManager;
import com.synovex.gyapp.entity.ScheduleBean;
import com.synovex.gyapp.view.FlightView;
import com.synovex.gyapp.view.ForumeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The host activity must implement ScheduleFragmentEvent, because onClick casts the activity to
 * that interface and would throw ClassCastException otherwise.
 */
public class ScheduleFragment extends Fragment implements View.OnClickListener, ForumeView.ForumeViewEvent, FlightView.FlightViewEvent {
    private static final String TAG = "ScheduleFragment";
    View view;
    Activity activity = null;
    TextView noDataTv = null;
    TextView begainTv = null;
    TextView cancleTv = null;
    TextView endTv = null;
    TextView editTv = null;
    TextView selectAllTv = null;
    TextView deleteTv = null;
    RelativeLayout bottmoRL = null;
    LinearLayout forumeContainer = null;
    LinearLayout flightContainer = null;

    List<ScheduleBean> scheduleBeanList = null;  //从数据库中查询得到的已根据已收藏进行查询的json列表
    /**
     * Each row here belongs to the bean at the same index in scheduleBeanList. showForume and the
     * delete loop depend on that pairing, so both lists must always be added to and removed from
     * together.
     */
    List<ForumeView> forumeViewList = null; //行程信息列表
    List<FlightView> flightViewList = null;
    /**
     * Tracks the select-all toggle. onClick flips it and resets it to false after cancel or
     * delete.
     */
    private boolean allSelected = false;
    /**
     * Number of currently checked rows. The delete button is enabled only while it is above zero,
     * and the checkbox callbacks and the select-all branch keep it up to date.
     */
    private int toDeleteCount = 0;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_schedule, container, false);
        activity = getActivity();
        // initView must run before loadData, because loadData writes into noDataTv and
        // forumeContainer, which initView looks up.
        initView();
        loadData();
        return view;
    }

    /**
     * view初始化
     */
    private void initView() {
        cancleTv = (TextView) view.findViewById(R.id.cancel_tv);
        cancleTv.setOnClickListener(this);
        cancleTv.setVisibility(View.GONE);

        begainTv = (TextView) view.findViewById(R.id.begain_tv);
        begainTv.setOnClickListener(this);

        endTv = (TextView) view.findViewById(R.id.finish_tv);
        endTv.setOnClickListener(this);

        editTv = (TextView) view.findViewById(R.id.edit_tv);
        editTv.setOnClickListener(this);

        noDataTv = (TextView) view.findViewById(R.id.no_data_tv);

        forumeContainer = (LinearLayout) view.findViewById(R.id.forume_container);
        flightContainer = (LinearLayout) view.findViewById(R.id.flight_container);

        bottmoRL = (RelativeLayout) view.findViewById(R.id.bottom_rl);
        bottmoRL.setVisibility(View.GONE);
        selectAllTv = (TextView) view.findViewById(R.id.select_all_tv);
        selectAllTv.setOnClickListener(this);
        deleteTv = (TextView) view.findViewById(R.id.delete_tv);
        deleteTv.setOnClickListener(this);

    }

    /**
     * 从数据库中获取信息 已从数据库中查询得到的已根据已收藏进行查询的json列表-----图形化展示
     */
    private void loadData() {
        forumeViewList = new ArrayList<>();
        // Only entries whose collected flag is true are listed. The delete branch sets this flag
        // to false, so deleted entries drop out of later loads.
        scheduleBeanList = DBManager.instance(getActivity()).selectScheduleListByCollected(true);
        if (scheduleBeanList.size() == 0) {
            noDataTv.setVisibility(View.VISIBLE);
        } else {
            noDataTv.setVisibility(View.INVISIBLE);
        }
        //更改是否已经过期字段
        for (ScheduleBean scheduleBean : scheduleBeanList) {
            // getDate returns null when the weekday label or the time format is not recognised.
            // Such entries are never treated as overdue.
            String date = getDate(scheduleBean.getWeek(), scheduleBean.getEndTime());
            if (date == null) {
                scheduleBean.setOverdue(false);
            } else {
                scheduleBean.setOverdue(compareDateOverdue(date));
            }
            // Writes the recomputed overdue flag back so the stored value matches what the list
            // shows.
            DBManager.instance(getActivity()).updateSchedule(scheduleBean);
            //创建行程视图
            ForumeView forumeView = new ForumeView(getActivity());
            forumeView.setForumeInfos(scheduleBean.getId(), scheduleBean);
            forumeView.setCheckBoxListener(this);
            forumeViewList.add(forumeView);
            //将行程信息显示在容器中
            forumeContainer.addView(forumeView);
            // Overdue rows start hidden, so the first screen shows the same set that
            // changeType(false) shows.
            if (scheduleBean.isOverdue()) {
                forumeView.setVisibility(View.GONE);
            }
        }
    }

    /*
    重新加载数据
     */
    public void refreshData() {
        // Clears the old rows first. Without this, the rebuilt rows would be appended below the
        // previous ones.
        forumeContainer.removeAllViews();
        if (forumeViewList != null) {
            forumeViewList.clear();
        }
        forumeViewList = new ArrayList<>();
        if (scheduleBeanList != null) {
            scheduleBeanList.clear();
        }
        scheduleBeanList = DBManager.instance(getActivity()).selectScheduleListByCollected(true);
        if (scheduleBeanList.size() == 0) {
            noDataTv.setVisibility(View.VISIBLE);
        } else {
            noDataTv.setVisibility(View.INVISIBLE);
        }
        for (ScheduleBean scheduleBean : scheduleBeanList) {
            String date = getDate(scheduleBean.getWeek(), scheduleBean.getEndTime());
            if (date == null) {
                scheduleBean.setOverdue(false);
            } else {
                scheduleBean.setOverdue(compareDateOverdue(date));
            }
            DBManager.instance(getActivity()).updateSchedule(scheduleBean);
            //创建行程视图
            ForumeView forumeView = new ForumeView(getActivity());
            forumeView.setForumeInfos(scheduleBean.getId(), scheduleBean);
            forumeView.setCheckBoxListener(this);
            forumeViewList.add(forumeView);
            //将行程信息显示在容器中
            forumeContainer.addView(forumeView);
            if (scheduleBean.isOverdue()) {
                forumeView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 根据是否过期来显示
     */
    private void showForume(boolean flag) {
        int i = 0;
        // i walks forumeViewList in step with the beans, which works because both lists were built
        // in the same order and have the same length.
        for (ScheduleBean scheduleBean : scheduleBeanList) {
            if (scheduleBean.isOverdue() == flag) {
                forumeViewList.get(i).setVisibility(View.VISIBLE);
            } else {
                forumeViewList.get(i).setVisibility(View.GONE);
            }
            i++;
        }
    }

    /**
     * 显示隐藏 check box
     */
    private void showCheckBox(boolean isShow) {
        if (forumeViewList != null) {
            for (ForumeView forumeView : forumeViewList) {
                forumeView.showCheckBox(isShow);
            }
        }
        if (flightViewList != null) {
            for (FlightView flightView : flightViewList) {
                flightView.showCheckBox(isShow);
            }
        }
    }

    /*
    全选或则取消全选
     */
    private void allBoxChecked(boolean flag) {
        if (forumeViewList != null) {
            for (ForumeView forumeView : forumeViewList) {
                // With select-all on, only rows visible in the current tab are checked. Rows
                // hidden by the other tab stay unchecked.
                forumeView.setCheckBox(flag && forumeView.getVisibility() == View.VISIBLE); //只选中当前显示的行程
            }
        }
        if (flightViewList != null) {
            for (FlightView flightView : flightViewList) {
                flightView.setCheckBox(flag);
            }
        }
    }

    /**
     * 更改行程状态，显示此状态下的所有行程
     */
    private void changeType(boolean isFinish) {
        // true shows only overdue entries and false shows only pending ones. The two buttons swap
        // the blue and white colors to mark which tab is active.
        if (isFinish) {
            begainTv.setTextColor(getResources().getColor(R.color.white_color));
            begainTv.setBackgroundResource(R.color.blue_color);
            endTv.setTextColor(getResources().getColor(R.color.blue_color));
            endTv.setBackgroundResource(R.color.white_color);
            showForume(true);
        } else {
            begainTv.setTextColor(getResources().getColor(R.color.blue_color));
            begainTv.setBackgroundResource(R.color.white_color);
            endTv.setTextColor(getResources().getColor(R.color.white_color));
            endTv.setBackgroundResource(R.color.blue_color);
            showForume(false);
        }
    }

    private void setDeleteBtnEnable(boolean enable) {
        if (enable) {
            deleteTv.setTextColor(getResources().getColor(R.color.black_color));
        } else {
            deleteTv.setTextColor(getResources().getColor(R.color.gray_color));
        }
        // Disabling the view as well as graying its text makes clicks on delete do nothing while
        // no row is checked.
        deleteTv.setEnabled(enable);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.edit_tv) {
            ((ScheduleFragmentEvent) activity).onHideBottomBar(false); //底部bar隐藏
            editTv.setVisibility(View.GONE);  //编辑栏隐藏
            cancleTv.setVisibility(View.VISIBLE);    //取消栏显示
            bottmoRL.setVisibility(View.VISIBLE);  //底部高级编辑栏
            setDeleteBtnEnable(false);  //删除按钮的使能
            showCheckBox(true); //显示标签
        } else if (view.getId() == R.id.cancel_tv) {  //当点击"取消"，各种复原
            ((ScheduleFragmentEvent) activity).onHideBottomBar(true);
            editTv.setVisibility(View.VISIBLE);
            cancleTv.setVisibility(View.GONE);
            bottmoRL.setVisibility(View.GONE);  //底部编辑栏隐藏
            showCheckBox(false); //隐藏多选框

            // Resets the selection so that the next edit session starts with nothing checked and
            // the toggle set back to select all.
            allSelected = false;
            toDeleteCount = 0;
            selectAllTv.setText("全选");
            allBoxChecked(allSelected);
        } else if (view.getId() == R.id.begain_tv) {
            changeType(false);
        } else if (view.getId() == R.id.finish_tv) {
            changeType(true);
        } else if (view.getId() == R.id.select_all_tv) {
            // Each tap flips between checking all visible rows and unchecking every row.
            allSelected = !allSelected;
            allBoxChecked(allSelected);
            if (allSelected) {
                toDeleteCount = forumeViewList.size();
                setDeleteBtnEnable(true);   //全选，按钮可用
                selectAllTv.setText("取消全选");
            } else {
                toDeleteCount = 0;
                setDeleteBtnEnable(false);  //不全选，按钮不可用
                selectAllTv.setText("全选");
            }
        } else if (view.getId() == R.id.delete_tv) {
            // Walks the beans and their rows with paired iterators. Removing from both at the same
            // step keeps the two lists index-aligned for showForume. Whether an entry is selected
            // is read from the bean's isToDelete flag.
            Iterator<ForumeView> iterator = forumeViewList.iterator();
            Iterator<ScheduleBean> iter = scheduleBeanList.iterator();
            while (iter.hasNext()) {
                ScheduleBean collectScheduleBean = iter.next();
                ForumeView forumeView = iterator.next();
                if (collectScheduleBean.isToDelete()) {  //被选中：收藏、待删除被选中
                    Log.e(TAG, collectScheduleBean.toString());
                    forumeContainer.removeView(forumeView);
                    iterator.remove();
                    iter.remove();
                    collectScheduleBean.setCollected(false);
                    DBManager.instance(getActivity()).updateSchedule(collectScheduleBean);
                    // Only entries that are not yet overdue have their alarm cancelled, and the
                    // bean id identifies which alarm.
                    if (!collectScheduleBean.isOverdue()) {
                        AlarmManagerUtil.cancelAlarm(getActivity(), AlarmManagerUtil.ALARM_ACTION, collectScheduleBean.getId());
                    }
                }
            }
            if (scheduleBeanList.size() == 0) {
                noDataTv.setVisibility(View.VISIBLE);
            } else {
                noDataTv.setVisibility(View.INVISIBLE);
            }
            //删除完毕后各种恢复
            setDeleteBtnEnable(false);
            allSelected = false;
            toDeleteCount = 0;
            selectAllTv.setText("全选");
        }
    }

    @Override
    public void flightCheckBoxEvent(int id, boolean isCheck) {
        // The button state changes only on the 0→1 and 1→0 transitions. For example, checking
        // three rows enables it once, and it is disabled again only after the third uncheck.
        if (isCheck) {
            if (toDeleteCount == 0) {  //由0----1  变换
                setDeleteBtnEnable(true);    //设置按钮可以使用
            }
            toDeleteCount++;
        } else {
            toDeleteCount--;
            if (toDeleteCount == 0) {  //由1----0  变换
                setDeleteBtnEnable(false);  //设置按钮不可以使用
            }
        }
    }

    @Override
    public void forumeCheckBoxEvent(int id, ScheduleBean scheduleBean, boolean isCheck) {
        // Uses the same counting as flightCheckBoxEvent, and both row kinds share toDeleteCount.
        if (isCheck) {
            if (toDeleteCount == 0) {  //由0----1  变换
                setDeleteBtnEnable(true);    //设置按钮可以使用
            }
            toDeleteCount++;
        } else {
            toDeleteCount--;
            if (toDeleteCount == 0) {  //由1----0  变换
                setDeleteBtnEnable(false);  //设置按钮不可以使用
            }
        }
    }

    @Override
    public void forumeCollectBtnEvent(int id, ScheduleBean scheduleBean, boolean isCollect) {

    }

    //获得格式化时间
    private String getDate(String week, String time) {
        // Maps one of four fixed weekday labels to a fixed date prefix that ends in a space, then
        // appends the time. For example, a time of "18:00" gives the prefix followed by "18:00",
        // which matches the "yyyy-MM-dd HH:mm" pattern used by compareDateOverdue. Any other
        // label, or a time without a colon, gives null.
        String result = null;
        if (week.equals("周四")) {
            result = "2017-5-25 ";
        } else if (week.equals("周五")) {
            result = "2017-5-26 ";
        } else if (week.equals("周六")) {
            result = "2017-5-27 ";
        } else if (week.equals("周日")) {
            result = "2017-5-28 ";
        } else {
            return result;
        }
        if (time.contains(":")) {
            result += time;
        } else {
            return null;
        }
        return result;
    }

    //时间对比
    private boolean compareDateOverdue(String targetTime) {
        // The comparison is done to the minute. A target later than now gives false and an earlier
        // one gives true. A target in the same minute keeps the default false, and so does a parse
        // failure. For example, a target of 14:30 checked at 14:31 is overdue, but checked at
        // 14:30:59 it is not.
        boolean overdue = false;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");//设置日期格式
        // Formatting the current time and parsing it back drops the seconds, so both sides have
        // minute precision.
        String currentTime = df.format(new Date());
        try {
            Date dt1 = df.parse(targetTime);
            Date dt2 = df.parse(currentTime);
            if (dt1.getTime() > dt2.getTime()) {
                overdue = false;
            } else if (dt1.getTime() < dt2.getTime()) {
                overdue = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return overdue;
    }


    /**
     * 行程fragment与主界面的接口，用于控制底部导航栏的隐藏与显示
     */
    public interface ScheduleFragmentEvent {
        /**
         * isShow true asks the host to show its bottom navigation bar, and false asks it to hide
         * it.
         */
        void onHideBottomBar(boolean isShow);
    }
}
