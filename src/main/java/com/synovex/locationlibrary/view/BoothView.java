/*
 * Shows one booth in a bottom panel inflated from a layout. It holds the logo, name, type,
 * distance, introduction and either a picture or a video area, plus hint and ticket controls.
 * setBoothData stores the booth and marks the panel in use; setInUsing(false) restores the
 * no-booth texts, collapses a full panel and hides the detail area. setOnBoothViewListener wires
 * the play button, ticket button and vertical swipes to a BoothViewEvent. Swipes move the panel
 * between a 200 dp peek height and the screen height. setActivity must be called before the first
 * resize, and the panel's parent must be a RelativeLayout.
 */
package com.synovex.locationlibrary.view;

import android.app.Activity;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.synovex.locationlibrary.R;
import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.customview.CircleImageView;
import com.synovex.locationlibrary.entity.BoothListBean;
import com.synovex.locationlibrary.util.ImageLoad;
import com.synovex.locationlibrary.util.StringUtils;

public class BoothView extends LinearLayout {

    private static final String TAG = "BoothView";
    // 全屏显示
    public static final int FULL = 1;
    // 默认显示
    public static final int DEFAULT = 2;
    // 简洁显示
    public static final int SHORT = 3;

    /**
     * Used only to read display metrics in getScreenHeight and transferDpToPx; it stays null until
     * setActivity is called.
     */
    private Activity activity;
    /**
     * A reference to this view, set at the end of initailView; the touch listener and height
     * changes go through it.
     */
    private BoothView boothView;
    /**
     * 界面容器布局
     */
    LinearLayout baseLL;
    /**
     * 虚拟展位logo图片控件
     */
    private CircleImageView logoIv;
    /**
     * 虚拟展位名称
     */
    private TextView nameTv;
    /**
     * 取消按钮
     */
    private ImageView cancleIv;
    /**
     * 名称和距离布局
     */
    private RelativeLayout infosRL;
    /**
     * 类别
     */
    private TextView typeTv;
    /**
     * 距离
     */
    private TextView distanceTv;
    /**
     * 路径顺序信息
     */
    private TextView pathSequanceTv;
    /**
     * 提示语
     */
    private TextView hintTv;
    /**
     * 前往按钮
     */
    private TextView gotoTv;
    /**
     * 其他数据容器
     */
    private LinearLayout otherLL;
    /**
     * 视频视图
     */
    RelativeLayout videoRL;
    /**
     * 图片控件
     */
    ImageView pictureIv;
    /**
     * 视频播放控件
     */
    VideoView videoView;
    /**
     * 播放按钮
     */
    private ImageView startIv;
    /**
     * 虚拟展位简介
     */
    private TextView introduceTv;
    /**
     * 领取数博会门票按钮
     */
    private TextView ticketTv;

    /**
     * downY is recorded on ACTION_DOWN and compared with moveY on ACTION_UP. A gesture counts as a
     * swipe only when they differ by more than 50 pixels.
     */
    private float downY = 0;
    private float moveY = 0;
    /**
     * Zero means not yet read; density and screenHeight are filled on first use from the
     * Activity's display metrics and then reused.
     */
    private float density = 0;
    private int screenHeight = 0;
    /**
     * Starts at DEFAULT; the swipe handler moves it to FULL, and recoverSlideView sets it back to
     * DEFAULT. No method here sets SHORT itself.
     */
    private int currentViewStatus = DEFAULT;
    /**
     * If baseLL reports a height of zero, for example before layout, nothing is cached and the
     * height is read again on the next call.
     */
    private int shortHeight = 0;
    /**
     * 是否已经取消过
     */
    private boolean isCancled = false;
    /**
     * 是否处在选择了虚拟展位状态；false-未
     * 选择；true-选择
     */
    private boolean inUsing = false;
    /**
     * 记录视频状态，true：播放状态；false：暂停状态
     */
    private boolean isPlaying = false;

    /**
     * Set by setBoothData and read by setDistanceTv, setNameTv(true) and the play callback. Those
     * must run after a booth has been set.
     */
    private BoothListBean.Booth result;

    public BoothView(Context context) {
        super(context);
        initailView(context);
    }

    public BoothView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initailView(context);
    }

    public BoothView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initailView(context);
    }

    /**
     * Inflates view_booth with this view as its parent, then looks up the children. The logo,
     * cancel icon, path sequence and go button start out GONE.
     */
    private void initailView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_booth, this);

        baseLL = (LinearLayout) findViewById(R.id.base_ll);
        logoIv = (CircleImageView) findViewById(R.id.booth_logo_iv);
        logoIv.setVisibility(GONE);
        nameTv = (TextView) findViewById(R.id.name_tv);
        cancleIv = (ImageView) findViewById(R.id.cancle_iv);
        cancleIv.setVisibility(GONE);
        infosRL = (RelativeLayout) findViewById(R.id.infos_rl);
        typeTv = (TextView) findViewById(R.id.type_tv);
        distanceTv = (TextView) findViewById(R.id.distance_tv);
        pathSequanceTv = (TextView) findViewById(R.id.path_sequance_tv);
        pathSequanceTv.setVisibility(GONE);
        hintTv = (TextView) findViewById(R.id.hint_tv);
        gotoTv = (TextView) findViewById(R.id.go_tv);
        gotoTv.setVisibility(GONE);
        otherLL = (LinearLayout) findViewById(R.id.other_ll);
        videoRL = (RelativeLayout) findViewById(R.id.video_rl);
        pictureIv = (ImageView) findViewById(R.id.picture_iv);
        videoView = (VideoView) findViewById(R.id.video_view);
        startIv = (ImageView) findViewById(R.id.start_iv);
        introduceTv = (TextView) findViewById(R.id.introduce_tv);
        // 让TextView可以滚动
        introduceTv.setMovementMethod(ScrollingMovementMethod.getInstance());

        ticketTv = (TextView) findViewById(R.id.ticket_tv);

        boothView = this;
    }

    // 虚拟展位logo显示与隐藏方法封装
    public void showLogoIv(boolean visibled) {
        if (visibled) {
            logoIv.setVisibility(VISIBLE);
        } else {
            logoIv.setVisibility(INVISIBLE);
        }
    }

    // 取消按钮显示与隐藏方法封装
    public void showCancleIv(boolean visibled) {
        if (visibled) {
            cancleIv.setVisibility(VISIBLE);
        } else {
            cancleIv.setVisibility(INVISIBLE);
        }
    }

    // 名称和距离区域显示与隐藏方法封装
    public void showInfosRL(boolean visibled) {
        if (visibled) {
            infosRL.setVisibility(VISIBLE);
        } else {
            infosRL.setVisibility(GONE);
        }
    }

    // 提示语显示与隐藏方法封装
    public void showHintTv(boolean visibled) {
        if (visibled) {
            hintTv.setVisibility(VISIBLE);
        } else {
            hintTv.setVisibility(GONE);
        }
    }

    // 其他数据区域展示与隐藏方法封装
    public void showOtherLL(boolean visibled) {
        if (visibled) {
            otherLL.setVisibility(VISIBLE);
        } else {
            otherLL.setVisibility(GONE);
        }
    }

    // 播放按钮显示与隐藏方法封装
    public void showStartIv(boolean visibled) {
        if (visibled) {
            startIv.setVisibility(VISIBLE);
        } else {
            startIv.setVisibility(GONE);
        }
    }

    // 路径数据设置方法封装
    public void setPathSequanceTv(String pathSequance) {
        pathSequanceTv.setText(pathSequance);
    }

    // 距离数据设置方法封装
    public void setDistanceTv() {
        // Reads result, so it needs setBoothData to have run first.
        distanceTv.setText("距离您" + result.getDistance() + "米");
    }

    // 提示语文本设置方法封装
    public void setHintTv(boolean hasBooth) {
        // With a booth, the swipe hint is written only when the panel is not FULL, so at full
        // height the hint text is left as it was. Without a booth, the other hint is set with a
        // larger size and a dark gray colour.
        if (hasBooth) {
            if (currentViewStatus != FULL) {
                hintTv.setText("往上滑动领取数博会门票");
                hintTv.setTextColor(getResources().getColor(R.color.blue_color));
                hintTv.setTextSize(13);
            }
        } else {
            hintTv.setText("移动到地图上标记点附近体验虚拟展位，有机会免费获取数博会门票哦~");
            hintTv.setTextSize(18);
            hintTv.setTextColor(getResources().getColor(R.color.dark_gray_color));
        }
    }

    // 名称文本设置方法封装
    public void setNameTv(boolean hasBooth) {
        if (hasBooth) {
            nameTv.setText(result.getName());
        } else {
            nameTv.setText("欢迎体验晨光虚拟展位服务");
        }
    }

    // 设置虚拟展位数据
    public void setBoothData(BoothListBean.Booth result) {
        // Fills every field from the booth, then calls setInUsing(true), which updates the hint
        // for the current view state.
        this.result = result;

        // 展示其他信息区域，虚拟展位简介、图片、视频
        showOtherLL(true);

        // logo
        if (!StringUtils.instance().checkEmpty(result.getLogoUrl())){
            ImageLoad.getInstance(getContext()).setImageToView(Constant.LOGO_URL
                    +result.getLogoUrl(),logoIv);
        }else {
            logoIv.setImageResource(R.mipmap.no_pic_bg);
        }

        // video
        if (result.getVideoUrl().contains(".png")) {
            videoRL.setVisibility(GONE);
            pictureIv.setVisibility(VISIBLE);
            ImageLoad.getInstance(getContext()).setImageToView(Constant.PICTURE_URL
                    +result.getVideoUrl(),pictureIv);
        } else {
            videoRL.setVisibility(VISIBLE);
            pictureIv.setVisibility(GONE);
        }

        // name
        nameTv.setText(result.getName());
        // type
        typeTv.setText("虚拟展位");
        // distance
        distanceTv.setText("距离您" + result.getDistance() + "米");
        // introduce
        introduceTv.setText(result.getIntroduce());

        setInUsing(true);
    }

    // 去这里按钮文本设置方法封装
    public void setGotoBtnText(String txt) {
        gotoTv.setText(txt);
    }

    // 去这里按钮是否可点击设置方法封装
    public void setGotoBtnEnabled(boolean enabled) {
        gotoTv.setEnabled(enabled);
    }

    // 是否在使用虚拟展位的标志，true-使用；false-未使用
    public boolean isInUsing() {
        return inUsing;
    }

    /**
     * Turning use off sets the hint and name to the no-booth texts. A FULL panel is collapsed to
     * the peek height, with the name and distance row hidden and the hint shown. The detail area
     * is hidden in every case.
     */
    public void setInUsing(boolean inUsing) {
        this.inUsing = inUsing;
        if (inUsing) {
            setHintTv(true);
        } else {
            setHintTv(false);
            setNameTv(false);
            if (currentViewStatus == FULL) {
                recoverSlideView();
                showInfosRL(false);
                showHintTv(true);
            }
            showOtherLL(false);
        }
    }

    // 是否处在视频播放状态的标志，true-播放；false-停止
    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    /**
     * 获得当前使用中的虚拟展位数据
     */
    public BoothListBean.Booth getResult() {
        return result;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    // 获取当前视图状态
    public int getCurrentViewStatus() {
        return currentViewStatus;
    }

    // 设置当前视图状态
    public void setCurrentViewStatus(int currentViewStatus) {
        // Changes only the state value, not the height; the swipe handler reads it to decide
        // whether to expand or collapse.
        this.currentViewStatus = currentViewStatus;
    }

    // 设置领券按钮是否可触发
    public void setTicketTvEnabled(boolean enabled) {
        // Only false has an effect: it disables the button and turns its text black. Passing true
        // leaves the button as it is.
        if (!enabled) {
            ticketTv.setEnabled(false);
            ticketTv.setTextColor(getResources().getColor(R.color.black_color));
        }
    }

    /**
     * Binds three listeners that forward to event; calling it again replaces all three.
     */
    public void setOnBoothViewListener(final BoothViewEvent event) {

        // 绑定播放事件
        startIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before the callback, so isPlaying() inside the handler
                // already reports the new state.
                isPlaying = !isPlaying;
                event.startVideoEvent(result);
            }
        });

        // 绑定领券事件
        ticketTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                event.gainTicketEvent();
            }
        });

        // 绑定滑动事件
        boothView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.e(TAG, motionEvent.toString());
                // Only the down and up positions are used; move events are ignored. Returning true
                // consumes each touch, so the later events of the gesture keep reaching this
                // listener.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    downY = motionEvent.getY();
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    moveY = motionEvent.getY();
                    // A finger that moves up more than 50 px expands the panel, but only from
                    // DEFAULT and while a booth is in use. For example, down at y=600 and up at
                    // y=500 gives 100 > 50.
                    if ((downY - moveY) > 50) {
                        if (currentViewStatus != FULL) {
                            if (getCurrentViewStatus() == DEFAULT && inUsing) {
                                changeSlideViewHeight(getScreenHeight());
                                setCurrentViewStatus(FULL);
                                showInfosRL(true);
                                showHintTv(false);
                                event.viewFullEvent(true);
                            }
                        }
                    } else if ((moveY - downY) > 50) {
                        if (currentViewStatus != SHORT) {
                            // Collapses only from FULL, in use or not (recoverGotoBtn may end the
                            // use at full height); recoverSlideView sets the state back to DEFAULT.
                            if (getCurrentViewStatus() == FULL) {
                                recoverSlideView();
                                showInfosRL(false);
                                showHintTv(true);
                                event.viewFullEvent(false);
                            }
                        }
                    }
                }
                return true;
            }
        });
    }

    // 恢复前往按钮
    public void recoverGotoBtn() {
        // Clears inUsing directly rather than through setInUsing, so the hint, name, detail area
        // and height are not reset here.
        isCancled = false;
        inUsing = false;
        showCancleIv(true);
        gotoTv.setText("去这里");
        gotoTv.setBackgroundResource(R.drawable.textview_bg_shape);
    }

    // 恢复滑动窗口至初始探头状态
    public void recoverSlideView() {
        // Collapses to 200 dp in pixels, e.g. 400 px at density 2.0, and marks the state DEFAULT;
        // this needs the Activity to be set.
        changeSlideViewHeight(transferDpToPx(200));
        setCurrentViewStatus(DEFAULT);
    }

    /**
     * 滑动view高度发生改变
     *
     * @param height
     */
    private void changeSlideViewHeight(int height) {
        // The cast needs the parent to be a RelativeLayout. setLayoutParams requests a new layout
        // with the changed height.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) boothView.getLayoutParams();
        params.height = height;
        boothView.setLayoutParams(params);
    }

    /**
     * 获得探头视图高度
     *
     * @return
     */
    public int getShortHeight() {
        // The first non-zero height of the container is kept, so later size changes of baseLL are
        // not seen.
        if (shortHeight == 0) {
            shortHeight = baseLL.getHeight();
        }
        return shortHeight;
    }

    // 获取屏幕高度
    private int getScreenHeight() {
        // Reads the default display's height in pixels once and caches it for later expansions.
        if (screenHeight == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenHeight = dm.heightPixels;
        }
        return screenHeight;
    }

    // dp转换px
    private int transferDpToPx(int dp) {
        if (density == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            density = dm.density;
        }
        // The cast truncates: 200 dp at density 2.625 gives 525 px, and 15 dp gives 39 px instead
        // of 39.375.
        return (int) (dp * density);
    }

    // 事件接口，处理点击事件
    public interface BoothViewEvent {
        // 播放与暂停事件
        void startVideoEvent(BoothListBean.Booth result);
        // 领券事件
        void gainTicketEvent();
        // 上滑事件
        void viewFullEvent(boolean isFull);
    }
}
