/*
 * Inflates two zoom buttons and turns each press into one onScaleChanged call: 1 for zoom in, 0
 * for zoom out. The view keeps no zoom level of its own, so the listener decides what a step
 * means. setBtnEnabled switches both buttons together.
 */
package com.synovex.locationlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.synovex.locationlibrary.R;

/**
 * Zoom in (+) and zoom out (-) buttons for the map.
 */
public class ScaleView extends LinearLayout {

    private Button zoomInBtn, zoomOutBtn;
    private OnScaleChangedListener listener;

    public ScaleView(Context context) {
        super(context);
        initialView(context);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialView(context);
    }

    private void initialView(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_scale, this);
        zoomInBtn = (Button) findViewById(R.id.zoom_in_btn);
        zoomOutBtn = (Button) findViewById(R.id.zoom_out_btn);
        zoomInBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Presses made before a listener is set are dropped, not queued.
                if (listener != null) {
                    listener.onScaleChanged(1);
                }
            }
        });
        zoomOutBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onScaleChanged(0);
                }
            }
        });
    }

    public void setOnScaleChangedListener(OnScaleChangedListener listener) {
        this.listener = listener;
    }

    /**
     * There is no per-button switch, so a host at a zoom limit cannot disable only one direction
     * through this view.
     */
    public void setBtnEnabled(boolean enabled) {
        zoomInBtn.setEnabled(enabled);
        zoomOutBtn.setEnabled(enabled);
    }

    public interface OnScaleChangedListener {
        // 0 zoom out, 1 zoom in
        void onScaleChanged(int zoomType);
    }
}
