/*
 * Shows the forum schedule stored in the database as one ForumeView per entry, filterable by
 * weekday, and lets the user collect entries to get an alarm. loadData recomputes each entry's
 * overdue flag from its weekday label and end time, saves it back, and adds views in the same
 * order as scheduleBeanList. showForume relies on that shared index to hide or show views.
 * Collecting an entry stores the flag and schedules an alarm keyed by the entry id, and
 * uncollecting cancels the alarm with that id. initView must run before loadData because loadData
 * adds views to container.
 */
package com.synovex.gyapp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.pelroto.lib.alarmmanager.clock.AlarmManagerUtil;
import com.synovex.gyapp.R;
import com.synovex.gyapp.database.DBManager;
import com.synovex.gyapp.entity.ScheduleBean;
import com.synovex.gyapp.view.DateView;
import com.synovex.gyapp.view.ForumeView;
import com.synovex.gyapp.view.TitileBar;
import com.synovex.locationlibrary.api.LocationApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleActivity extends Activity implements ForumeView.ForumeViewEvent{
	
	private static final String TAG = "ScheduleActivity";
	
	TitileBar titileBar = null;
	DateView dateView = null;
	
	LinearLayout container = null;
	/**
	 * Parallel to scheduleBeanList: position i in each list refers to the same entry.
	 */
	List<ForumeView> forumeViewList = null;
	List<ScheduleBean> scheduleBeanList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocationApi.keepNoTitle(this);
		LocationApi.keepFullScreen(this);
		LocationApi.keepScreenOn(this);
		setContentView(R.layout.activity_schedule);
		
		initView();
		loadData();
	}
	
	private void initView(){
		titileBar = (TitileBar) findViewById(R.id.title_bar);
		titileBar.setTitle("数博会论坛日程");
		titileBar.setOnTitleBarEvent(new TitileBar.TitleBarEvent() {
			@Override
			public void onTitleBarEvent() {
				ScheduleActivity.this.finish();
			}
		});
		
		dateView = (DateView) findViewById(R.id.date_view);
		dateView.setOnSelectDateEventListener(new DateView.DateViewEvent() {
			@Override
			public void onSelectDateEvent(int date) {
				showForume(date);
			}
		});
		
		container = (LinearLayout) findViewById(R.id.container);
	}
	
	private void loadData(){
		forumeViewList = new ArrayList<ForumeView>();
		scheduleBeanList = DBManager.instance(getApplicationContext()).selectScheduleList();
		for(ScheduleBean scheduleBean : scheduleBeanList){
			// Entries whose weekday label or end time cannot be turned into a date string are
			// stored as not overdue.
			String date = getDate(scheduleBean.getWeek(), scheduleBean.getEndTime());
			if(date==null){
				scheduleBean.setOverdue(false);
			}else{
				scheduleBean.setOverdue(compareDateOverdue(date));
			}
			// The recomputed flag is written back on every load, so the stored overdue value
			// follows the current clock.
			DBManager.instance(this).updateSchedule(scheduleBean);
			ForumeView forumeView = new ForumeView(this);
			forumeView.showCollectBtn(true);
			forumeView.setCollectBtnListener(this);
			forumeView.setForumeInfos(scheduleBean.getId(), scheduleBean);
			forumeViewList.add(forumeView);
			container.addView(forumeView);
		}
	}

	@Override
	public void forumeCheckBoxEvent(int id,ScheduleBean scheduleBean, boolean isChecked) {

	}

	@Override
	public void forumeCollectBtnEvent(int id,ScheduleBean scheduleBean, boolean isChecked) {
		Log.e(TAG,"forumeCollectBtnEvent ID = "+id);
		scheduleBean.setCollected(isChecked);
		DBManager.instance(this).updateSchedule(scheduleBean);
		if(isChecked){
			// Only begin times of the form "HH:mm" set an alarm, e.g. "09:30" gives hour 9 and
			// minute 30. A time without a colon still stores the collected flag but sets no alarm.
			if(scheduleBean.getBegainTime().contains(":")){
				String[] arr = scheduleBean.getBegainTime().split(":");
				int hour = Integer.parseInt(arr[0]);
				int min = Integer.parseInt(arr[1]);
				String msg = scheduleBean.getTheme()
						+"\n时间:"+scheduleBean.getBegainTime()+"--"+scheduleBean.getEndTime()
						+"\n地点:"+scheduleBean.getAddress();
				// The entry id is passed as the alarm's id so that the cancelAlarm call below can
				// remove the same alarm.
				AlarmManagerUtil.setAlarm(this, 0, hour, min, scheduleBean.getId(), getWeekNum(scheduleBean.getWeek()),msg, 2);
			}
		}else{
			AlarmManagerUtil.cancelAlarm(this, AlarmManagerUtil.ALARM_ACTION, scheduleBean.getId());
		}
	}
	
	private void showForume(int date){
		// The ALL choice shows every view; any other choice shows only the entries whose weekday
		// label matches.
		if(date==DateView.ALL){
			for(ForumeView forumeView : forumeViewList){
				forumeView.setVisibility(LinearLayout.VISIBLE);
			}
		}else{
			// A date value outside the four listed weekdays leaves week null, and equals then
			// matches no entry, so every view is hidden.
			String week = null;
			if(date==DateView.THU){
				week = "周四";
			}else if(date==DateView.FRI){
				week = "周五";
			}else if(date==DateView.SAT){
				week = "周六";
			}else if(date==DateView.SUN){
				week = "周日";
			}
			int index = 0;
			for(ScheduleBean scheduleBean : scheduleBeanList){
				if(scheduleBean.getWeek().equals(week)){
					forumeViewList.get(index).setVisibility(LinearLayout.VISIBLE);
				}else{
					forumeViewList.get(index).setVisibility(LinearLayout.GONE);
				}
				index ++ ;
			}
		}
	}
	
	private int getWeekNum(String week){
		// Labels for Monday to Sunday map to 1 to 7; any other label falls back to 1.
		int date = 1;
		if(week.equals("周一")){
			date = 1;
		}else if(week.equals("周二")){
			date = 2;
		}else if(week.equals("周三")){
			date = 3;
		}else if(week.equals("周四")){
			date = 4;
		}else if(week.equals("周五")){
			date = 5;
		}else if(week.equals("周六")){
			date = 6;
		}else if(week.equals("周日")){
			date = 7;
		}
		return date;
	}
	
	/**
	 * Maps each of the four forum weekday labels to a fixed calendar day and appends the time.
	 * This produces text in the "yyyy-MM-dd HH:mm" shape that compareDateOverdue parses.
	 */
	private String getDate(String week, String time){
		String date = null;
		if(week.equals("周四")){
			date = "2017-5-25 ";
		}else if(week.equals("周五")){
			date = "2017-5-26 ";
		}else if(week.equals("周六")){
			date = "2017-5-27 ";
		}else if(week.equals("周日")){
			date = "2017-5-28 ";
		}else{
			return null;
		}
		if(time.contains(":")){
			date = date + time;
		}else{
			return null;
		}		
		return date;
	}
	
	private boolean compareDateOverdue(String date) {
		boolean resulit = false;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");// 设置日期格式
		// The current time is formatted and parsed again, so both sides are cut to whole minutes:
		// an end time of 10:30 is overdue at 10:31 but not at 10:30:45.
		String currentTime = df.format(new Date());
		try {
			Date dt1 = df.parse(date);
			Date dt2 = df.parse(currentTime);
			if (dt1.getTime() > dt2.getTime()) {
				resulit = false;
			} else if (dt1.getTime() < dt2.getTime()) {
				resulit = true;
			} else {
				resulit = false;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return resulit;
	}
	
}
