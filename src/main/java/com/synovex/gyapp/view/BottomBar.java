/*
 * Builds a five-item bottom navigation bar from an inflated layout and reports taps through a
 * BottomBarEvent callback. lastIndex holds the highlighted tab. Each tab click checks it, restyles
 * through setSelectedItemStatus, then notifies the callback, while the navigation item only
 * notifies and never changes the highlight. Click handlers exist only after setOnBottomBarEvent is
 * called. A separate unread badge is shown or hidden by setUnreadMsgCountTv and bounces with an
 * endlessly repeating animator built during construction.
 */
package com.synovex.gyapp.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synovex.gyapp.R;
import com.synovex.locationlibrary.customview.CircleImageView;

/**
 * 主页下方的导航UI
 */
public class BottomBar extends LinearLayout {

    /**
     * Tab ids passed to the callback; NAVIGATION_INDEX has no selected styling and is never stored
     * in lastIndex by the click handlers.
     */
    public static final int HOME_INDEX = 1;
    public static final int SCHEDULE_INDEX = 2;
    public static final int NAVIGATION_INDEX = 3;
    public static final int MESSGAE_INDEX = 4;
    public static final int MINE_INDEX = 5;

    private LinearLayout homeLL;
    private LinearLayout scheduleLL;
    private LinearLayout navigationLL;
    private LinearLayout msgLL;
    private LinearLayout mineLL;
    private ImageView homeIV;
    private ImageView scheduleIV;
    private CircleImageView navigationIV;
    private ImageView msgIV;
    private ImageView mineIV;
    private TextView homeTV;
    private TextView scheduleTV;
    private TextView msgTV;
    private TextView mineTV;
    private TextView unreadMsgCountTv;

    /**
     * Starts at HOME_INDEX, so the first switch to another tab restyles home as unselected.
     */
    private int lastIndex = HOME_INDEX;
    private BottomBarEvent event;

    public BottomBar(Context context) {
        super(context);
        initailView(context);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initailView(context);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initailView(context);
    }

    private void initailView(Context context){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_bottom_bar, this);
        homeLL = findViewById(R.id.home_page_ll);
        scheduleLL = findViewById(R.id.schedule_ll);
        navigationLL = findViewById(R.id.navigation_ll);
        msgLL = findViewById(R.id.msg_ll);
        mineLL = findViewById(R.id.mine_ll);
        homeIV = findViewById(R.id.home_page_iv);
        scheduleIV = findViewById(R.id.schedule_iv);
        navigationIV = findViewById(R.id.navigation_iv);
        msgIV = findViewById(R.id.msg_iv);
        mineIV = findViewById(R.id.mine_iv);
        homeTV = findViewById(R.id.home_page_tv);
        scheduleTV = findViewById(R.id.schedule_tv);
        msgTV = findViewById(R.id.msg_tv);
        unreadMsgCountTv = findViewById(R.id.ball_tv);
        mineTV = findViewById(R.id.mine_tv);
        // Built here, before any layout pass, so the badge's getY() is still 0 and the bounce
        // range becomes 5 to -10 pixels of translation.
        animator = bounceBallAnimator(unreadMsgCountTv, 0f, 0f);
    }

    /**
     * Highlights index first, then greys out lastIndex. Callers pass only an index different from
     * lastIndex; with an equal one the second block would undo the first and leave the tab grey.
     * An index with no branch changes no styling but is still stored.
     */
    private void setSelectedItemStatus(int index){
        if(index == HOME_INDEX){
            homeTV.setTextColor(getResources().getColor(R.color.blue_color));
            homeIV.setImageResource(R.mipmap.home_selected);
        }else if(index == SCHEDULE_INDEX){
            scheduleTV.setTextColor(getResources().getColor(R.color.blue_color));
            scheduleIV.setImageResource(R.mipmap.schedule_selected);
        }else if(index == MESSGAE_INDEX){
            msgTV.setTextColor(getResources().getColor(R.color.blue_color));
            msgIV.setImageResource(R.mipmap.msg_selected);
        }else if(index == MINE_INDEX){
            mineTV.setTextColor(getResources().getColor(R.color.blue_color));
            mineIV.setImageResource(R.mipmap.mine_selected);
        }

        if(lastIndex == HOME_INDEX){
            homeTV.setTextColor(getResources().getColor(R.color.dark_gray_color));
            homeIV.setImageResource(R.mipmap.home_default);
        }else if(lastIndex == SCHEDULE_INDEX){
            scheduleTV.setTextColor(getResources().getColor(R.color.dark_gray_color));
            scheduleIV.setImageResource(R.mipmap.schedule_default);
        }else if(lastIndex == MESSGAE_INDEX){
            msgTV.setTextColor(getResources().getColor(R.color.dark_gray_color));
            msgIV.setImageResource(R.mipmap.msg_default);
        }else if(lastIndex == MINE_INDEX){
            mineTV.setTextColor(getResources().getColor(R.color.dark_gray_color));
            mineIV.setImageResource(R.mipmap.mine_default);
        }
        lastIndex = index;
    }

    /**
     * The listeners read the event field when clicked, so calling this again swaps the callback;
     * taps before the first call do nothing because no listener is attached yet.
     */
    public void setOnBottomBarEvent(BottomBarEvent bbe){
        event = bbe;
        homeLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lastIndex != HOME_INDEX){
                    setSelectedItemStatus(HOME_INDEX);
                    event.onBottomBarEvent(HOME_INDEX);
                }
            }
        });

        scheduleLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lastIndex != SCHEDULE_INDEX){
                    setSelectedItemStatus(SCHEDULE_INDEX);
                    event.onBottomBarEvent(SCHEDULE_INDEX);
                }
            }
        });

        // Reports every tap, repeated ones included, and leaves lastIndex and the highlight
        // untouched.
        navigationLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                event.onBottomBarEvent(NAVIGATION_INDEX);
            }
        });

        msgLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lastIndex != MESSGAE_INDEX){
                    setSelectedItemStatus(MESSGAE_INDEX);
                    event.onBottomBarEvent(MESSGAE_INDEX);
                }
            }
        });

        mineLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lastIndex != MINE_INDEX){
                    setSelectedItemStatus(MINE_INDEX);
                    event.onBottomBarEvent(MINE_INDEX);
                }
            }
        });
    }

    /**
     * Any count at or below zero hides the badge and stops its bounce. A positive count shows it
     * and calls start again.
     */
    public void setUnreadMsgCountTv(int count){
        if(count > 0){
            // Concatenating turns the int into text; passing the int straight to setText would be
            // read as a string resource id.
            unreadMsgCountTv.setText(""+count);
            unreadMsgCountTv.setVisibility(VISIBLE);
            animator.start();
        }else{
            unreadMsgCountTv.setVisibility(GONE);
            animator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animator repeats forever, so it is stopped when the bar leaves the window to keep it
        // from updating a detached view.
        animator.cancel();
    }

    /**
     * Returns an animator that moves v's translationY between v.getY()+5 and v.getY()-10 with ease
     * in and out, one second per leg, reversing direction each repeat and never ending. Example:
     * built when getY() is 0, the badge swings from 5 down to -10 and back every two seconds.
     */
    private ValueAnimator bounceBallAnimator(final View v, float startY, float stopY) {
        final ValueAnimator animator = ValueAnimator.ofFloat(v.getY() + 5, v.getY() - 10);
        // 通过属性动画给 Ball 添加动画效果
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.setTranslationY((float)animation.getAnimatedValue());
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE); //无限循环
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setTarget(v);
        return animator;
    }


    /**
     * Receives one of the index constants after that tab's styling has already been updated, or
     * NAVIGATION_INDEX with no styling change.
     */
    public interface BottomBarEvent{
        void onBottomBarEvent(int index);
    }


    /**
     * Assigned once in initailView and shared by setUnreadMsgCountTv and onDetachedFromWindow.
     */
    Animator animator;

}
