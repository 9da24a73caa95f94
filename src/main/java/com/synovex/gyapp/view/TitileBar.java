/*
 * Builds a reusable header bar by inflating a title layout into itself and exposing setters for
 * the title text, header background and back area. All three constructors run the same inflation,
 * so the child view fields are filled before any setter is used. Back-area clicks reach a
 * TitleBarEvent listener only after one is registered.
 */
package com.synovex.gyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synovex.gyapp.R;

public class TitileBar extends RelativeLayout {
    private RelativeLayout titleRl = null;
    private RelativeLayout backRl = null;
    private ImageView backIv = null;
    private TextView backTv = null;
    private TextView titleTv = null;

    public TitileBar(Context context) {
        super(context);
        initailView(context);
    }

    public TitileBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initailView(context);
    }

    public TitileBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initailView(context);
    }

    /**
     * Inflating with this as the root attaches the layout's children directly to the bar, which is
     * why findViewById on the bar can find them right after.
     */
    private void initailView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_title_bar, this);

        titleRl = (RelativeLayout) findViewById(R.id.title_rl);
        backRl = (RelativeLayout) findViewById(R.id.back_rl);
        backIv = (ImageView) findViewById(R.id.back_iv);
        backTv = (TextView) findViewById(R.id.back_tv);
        titleTv = (TextView) findViewById(R.id.title_tv);
    }

    /**
     * 设置标题
     * @param txt
     */
    public void setTitle(String txt) {
        titleTv.setText(txt);
    }

    /**
     * 设置标题背景
     * @param color
     */
    public void setTitleBackground(int color) {
        // The int goes to setBackgroundResource, so it must be a resource id such as a color or
        // drawable resource, not a packed ARGB value.
        titleRl.setBackgroundResource(color);
    }

    /**
     * 返回按钮是否允许可用
     * @param enabled
     */
    public void setBackBtnEnabled(boolean enabled) {
        // The container, icon and label are switched together so each child shows the same enabled
        // state as the clickable area.
        backRl.setEnabled(enabled);
        backIv.setEnabled(enabled);
        backTv.setEnabled(enabled);
    }

    /**
     * 返回按钮是否可视
     * @param isVisibled
     */
    public void setBackBtnVisible(boolean isVisibled) {
        if (isVisibled) {
            backRl.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the back area's space reserved in the layout.
            backRl.setVisibility(View.INVISIBLE);
        }
    }

    TitleBarEvent event;

    public void setOnTitleBarEvent(TitleBarEvent e) {
        event = e;

        // The handler reads the event field at click time, so a later call swaps the target;
        // before this method runs, the back area has no click listener at all.
        backRl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                event.onTitleBarEvent();
            }
        });
    }

    public interface TitleBarEvent {
        void onTitleBarEvent();
    }
}
