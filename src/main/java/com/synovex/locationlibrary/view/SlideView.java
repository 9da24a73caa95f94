/*
 * A bottom panel that holds a search page, a detail page and an airport/exhibit selector, and
 * changes its own height by vertical swipes among three states. The two-argument
 * setOnSlideEventListener wires the child callbacks and installs the touch listener that drives
 * the state changes. Each height change writes the height into the RelativeLayout params of this
 * view. Most other public methods forward straight to SearchView or DetailView. The fields
 * siteType and isSearchView are shared with the swipe logic and decide which changes are allowed,
 * and setActivity must be called before any height that needs screen metrics.
 */
package com.synovex.locationlibrary.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synovex.locationlibrary.R;
import com.synovex.locationlibrary.adapter.CommentAdapter;
import com.synovex.locationlibrary.adapter.SearchResultAdapter;
import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.entity.SearchResult;

public class SlideView extends LinearLayout {
	// 滑动三个状态
	public static final int FULL = 1; // 全屏状态
	public static final int DEFAULT = 2; // 默认状态
	public static final int SHORT = 3; // 短状态
	private LinearLayout choiceMapLL; // 选择机场和展览馆

	/**
	 * Always this view; the touch listener and changeSlideViewHeight go through it.
	 */
	private SlideView slideView;
	private SearchView searchView; // 搜索页面View
	private DetailView detailView; // 详细页面View
	private TextView airportTv; // 机场按钮
	private TextView exhibitTv; // 展览馆按钮

	private Activity activity;
	private final static String TAG = "SlideView";
	/**
	 * Both values are in view-local pixels and are compared only when the finger lifts.
	 */
	private float downY = 0; // 按下点Y
	private float moveY = 0; // 最终Y
	/**
	 * A zero in density or screenHeight means the value has not been read yet; each is read once
	 * from the activity and then cached.
	 */
	private float density = 0; // 屏幕密度
	private int screenHeight = 0; // 屏幕高度
	private int currentViewStatus = DEFAULT; // 当前view所处状态
	private int siteType = Constant.TYPE_AIRPORT; // 当前是机场(1)还是展览馆(2)
	/**
	 * Records which child page was last shown, so that hiding the selector restores that page and
	 * swipes can check it.
	 */
	private boolean isSearchView = true;

	public SlideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initailView(context);
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initailView(context);
	}

	public SlideView(Context context) {
		super(context);
		initailView(context);
	}

	/**
	 * Inflates the layout into this view itself; the selector starts hidden until
	 * showChoiceMapLL(true) is called.
	 */
	private void initailView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_slide, this);
		choiceMapLL = (LinearLayout) findViewById(R.id.choice_map_ll);
		choiceMapLL.setVisibility(View.GONE);
		airportTv = (TextView) findViewById(R.id.airport_tv);
		exhibitTv = (TextView) findViewById(R.id.exhibit_tv);
		searchView = (SearchView) findViewById(R.id.search_view);
		detailView = (DetailView) findViewById(R.id.detail_view);
		slideView = this;
	}

	/**
	 * 设置searcView回调监听
	 * 
	 * @param searchViewEvent
	 *            回调的实现
	 */
	public void setOnSearchViewListener(SearchView.SearchViewEvent searchViewEvent) {
		searchView.setOnSearchViewListener(searchViewEvent);
	}

	/**
	 * 设置detailView回调监听
	 * 
	 * @param detailViewEvent
	 *            回调的实现
	 */
	public void setOnDetailViewListener(DetailView.DetailViewEvent detailViewEvent) {
		detailView.setOnDetailViewListener(detailViewEvent);
	}

	/**
	 * 设置slideview的回调监听
	 * 
	 * @param searchViewEvent
	 *            回调的实现
	 * @param detailViewEvent
	 *            回调监听
	 */
	public void setOnSlideEventListener(SearchView.SearchViewEvent searchViewEvent,
			DetailView.DetailViewEvent detailViewEvent) {
		searchView.setOnSearchViewListener(searchViewEvent);
		detailView.setOnDetailViewListener(detailViewEvent);
		// The listener returns true for every event, so it also consumes ACTION_DOWN; that is what
		// lets the matching ACTION_UP arrive here with downY already recorded.
		slideView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				Log.e(TAG, motionEvent.toString());
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					downY = motionEvent.getY();
				}
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					moveY = motionEvent.getY();
					// A lift more than 50px above the press counts as a swipe up; for example,
					// down at 800 and up at 700 gives 100. A move of 50px or less in either
					// direction changes nothing.
					if (downY - moveY > 50) {
						if (currentViewStatus != FULL) {
							// From DEFAULT a swipe up goes to FULL, except on the exhibit detail
							// page, which keeps its height. From SHORT it only returns to DEFAULT.
							if (getCurrentViewStatus() == DEFAULT) {
								// 去掉半屏效果
								if (siteType==Constant.TYPE_EXHIBIT&&!isSearchView) {
									
								}else{
									// Needs the activity set through setActivity, because
									// getScreenHeight reads the display metrics on first use.
									changeSlideViewHeight(getScreenHeight());
									setCurrentViewStatus(FULL);
								}
								
							} else if (getCurrentViewStatus() == SHORT) {
								recoverSlideView();
							}
						}
					} else if (moveY - downY > 50) {
						if (currentViewStatus != SHORT) {
							if (getCurrentViewStatus() == DEFAULT) {
								// 只有搜索页面才能变为短状态
								if (isSearchView) {
									changeSlideViewHeight(searchView
											.getShortHeight()); // 改变为短高度
									setCurrentViewStatus(SHORT); // 改变状态为短状态
								}
							} else if (getCurrentViewStatus() == FULL) {
								recoverSlideView();
							}
						}
					}
				}
				return true;
			}
		});
	}

	public interface SlideViewEvent {
		void choiceMapEvent(int siteType);
	}

	/**
	 * 设置slideview的回调监听
	 * 
	 * @param event
	 */
	public void setOnSlideEventListener(final SlideViewEvent event) {
		// Each button first updates the highlight of the selector and then tells the caller which
		// site type was picked; the caller must pass a non-null event.
		exhibitTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				changeChoiceMapLL(false);
				event.choiceMapEvent(Constant.TYPE_EXHIBIT);
			}
		});
		airportTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				changeChoiceMapLL(true);
				event.choiceMapEvent(Constant.TYPE_AIRPORT);
			}
		});
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The type is pushed to both child views so that they agree with the swipe and height rules
	 * kept here.
	 */
	public void setSiteType(int siteType) {
		this.siteType = siteType;
		searchView.setSiteType(siteType);
		detailView.setSiteType(siteType);
	}

	public int getCurrentViewStatus() {
		return currentViewStatus;
	}

	public void setCurrentViewStatus(int currentViewStatus) {
		this.currentViewStatus = currentViewStatus;
	}

	/**
	 * 显示和不显示机场和展馆选择视图
	 * @param isShow
	 */
	public void showChoiceMapLL(boolean isShow) {
		// Showing the selector hides both pages. Hiding it shows the page last recorded in
		// isSearchView again.
		if (isShow) {
			choiceMapLL.setVisibility(View.VISIBLE);
			searchView.setVisibility(View.GONE);
			detailView.setVisibility(View.GONE);
		} else {
			choiceMapLL.setVisibility(View.GONE);
			changeChildView(isSearchView);
		}
	}

	/**
	 * 设置机场和展馆选择器的状态
	 * 
	 * @param isAirport
	 *            是否为机场(true为机场，false为展览馆)
	 */
	public void changeChoiceMapLL(boolean isAirport) {
		// The chosen button becomes white on blue and the other becomes black on gray.
		if (isAirport) {
			airportTv.setTextColor(getResources()
					.getColor(R.color.white_color));
			airportTv.setBackgroundResource(R.color.blue_color);
			exhibitTv.setTextColor(getResources()
					.getColor(R.color.black_color));
			exhibitTv.setBackgroundResource(R.color.gray_color);
		} else {
			exhibitTv.setTextColor(getResources()
					.getColor(R.color.white_color));
			exhibitTv.setBackgroundResource(R.color.blue_color);
			airportTv.setTextColor(getResources()
					.getColor(R.color.black_color));
			airportTv.setBackgroundResource(R.color.gray_color);
		}
	}

	/**
	 * 获取searchView中输入的字符串
	 * 
	 * @return 搜索关键字
	 */
	public String getSearchKeyword() {
		return searchView.getSearchKeyword();
	}

	/**
	 * 显示搜索结果
	 * 
	 * @param visibled
	 *            是否显示
	 */
	public void showSearchResult(boolean visibled) {
		searchView.showResult(visibled);
	}

	/**
	 * 为searchView中的搜索结果设置adapter
	 * 
	 * @param adapter
	 *            searchView搜索结果中的adapter
	 */
	public void setResultAdapter(SearchResultAdapter adapter) {
		searchView.setResultAdapter(adapter);
	}

	/**
	 * 为detailView中的评论信息设置adapter
	 * 
	 * @param adapter
	 *            评论adapter
	 */
	public void setCommentAdapter(CommentAdapter adapter) {
		detailView.setCommentAdapter(adapter);
	}

	/**
	 * 显示或者隐藏评论列表
	 * 
	 * @param visibled
	 *            是否显示评论
	 */
	public void showCommentLv(boolean visibled) {
		detailView.showCommentLv(visibled);
	}

	/**
	 * 设置详细信息数据
	 * 
	 * @param result
	 *            详细地点信息
	 */
	public void setDetailData(SearchResult.Result result) {
		detailView.setDetailData(result);
	}

	/**
	 * 显示取消图标
	 */
	public void showCancleIv(boolean visibled) {
		detailView.showCancleIv(visibled);
	}

	/**
	 * 设置路线到达点信息
	 */
	public void setPathSequanceTv(String pathSequance) {
		detailView.setPathSequanceTv(pathSequance);
	}

	/**
	 * 设置目的地距离（需根据具体情况开发）
	 */
	public void setDistanceTv() {
		detailView.setDistanceTv();
	}

	/**
	 * 设置前往按钮内容
	 */
	public void setGotoBtnText(String txt) {
		detailView.setGotoBtnText(txt);
	}

	/**
	 * 设置前往按钮是否可点击
	 */
	public void setGotoBtnEnabled(boolean enabled) {
		detailView.setGotoBtnEnabled(enabled);
	}

	/**
	 * 设置搜索EditText是否能输入
	 */
	public void setSearchEtEnabled(boolean isEnabled) {
		searchView.setSearchEtEnabled(isEnabled);
	}

	/**
	 * 判断DetailView低端按钮当前是否为使用中
	 * 
	 * @return 底端按钮当前状态（true为使用中）
	 */
	public boolean isInUsing() {
		return detailView.isInUsing();
	}

	/**
	 * 恢复detailView的底端按钮样式
	 */
	public void recoverGotoBtn() {
		detailView.recoverGotoBtn();
	}

	/**
	 * The hidden page is set INVISIBLE rather than GONE, so it still takes up layout space.
	 */
	public void changeChildView(boolean isSearchView) {
		searchView.setVisibility(isSearchView ? View.VISIBLE : View.INVISIBLE);
		detailView.setVisibility(isSearchView ? View.INVISIBLE : View.VISIBLE);
		// Only the exhibit site resets the height and state on a page switch; for example, on the
		// detail page with a density of 2.0 the panel becomes 360px. On the airport site the
		// current height and state are kept.
		if (siteType==Constant.TYPE_EXHIBIT) {
			if (!isSearchView) {
				changeSlideViewHeight(transferDpToPx(180));
			}else{
				changeSlideViewHeight(transferDpToPx(250));
			}
			setCurrentViewStatus(DEFAULT);
		}
		// The value is stored last, after the height change, and later swipes and showChoiceMapLL
		// read it.
		this.isSearchView = isSearchView;
	}

	/**
	 * 恢复slidview默认状态
	 */
	public void recoverSlideView() {
		// At a density of 2.0 this gives 500px.
		changeSlideViewHeight(transferDpToPx(250)); // 改变为默认高度
		setCurrentViewStatus(DEFAULT); // 改变状态为默认状态
	}

	/**
	 * 改变slideView高度
	 * 
	 * @param height
	 *            改变slide的高度
	 */
	private void changeSlideViewHeight(int height) {
		// The cast requires the parent of this view to be a RelativeLayout; under any other parent
		// it throws ClassCastException.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slideView.getLayoutParams();
		params.height = height;
		slideView.setLayoutParams(params);
	}

	/**
	 * 获取当前屏幕的高度
	 * 
	 * @return 当前屏幕的高度
	 */
	private int getScreenHeight() {
		if (screenHeight == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenHeight = dm.heightPixels;
		}
		return screenHeight;
	}

	/**
	 * 获取dp对应的实际px值.
	 * 
	 * @return px值
	 */
	private int transferDpToPx(int dp) {
		if (density == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			density = dm.density;
		}
		// The cast truncates the result; for example, 1.5 × 250 = 375, and a density of 1.33 with
		// 180dp gives 239.4, so 239.
		return (int) (density * dp);
	}

}
