/*
 * Shows the current floor's name between up and down buttons. Each press goes to an
 * OnFloorChangedListener as a direction plus the floor one above or below. The view never changes
 * its own floor: currentFloor moves only when the host calls showCurrentFloor, so a rejected
 * proposal leaves the display as it was.
 */
package com.synovex.locationlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synovex.locationlibrary.R;

/**
 * Up and down buttons round the current floor's name. A press proposes the floor above or below,
 * which the listener checks against the floors it has.
 */
public class FloorView extends LinearLayout {

    private Button upBtn, downBtn;
    private TextView floorTv;
    /**
     * Starts at 1 until showCurrentFloor is called. At floor 1 the down button proposes 0, which
     * the listener has to reject if there is no such floor.
     */
    private int currentFloor = 1;
    private OnFloorChangedListener listener;

    public FloorView(Context context) {
        super(context);
        initialView(context);
    }

    public FloorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialView(context);
    }

    private void initialView(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_floor, this);
        upBtn = (Button) findViewById(R.id.up_btn);
        downBtn = (Button) findViewById(R.id.down_btn);
        floorTv = (TextView) findViewById(R.id.floor_tv);
        upBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // There is no bounds check. Two presses before showCurrentFloor both propose
                    // the same floor, for example 2 and 2 from floor 1.
                    listener.onFloorChanged(1, currentFloor + 1);
                }
            }
        });
        downBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFloorChanged(0, currentFloor - 1);
                }
            }
        });
    }

    public void setOnFloorChangedListener(OnFloorChangedListener listener) {
        this.listener = listener;
    }

    public void showCurrentFloor(int floor, String floorName) {
        // floor is the number used for proposals and floorName is only the displayed text, so the
        // caller must keep the two in step.
        currentFloor = floor;
        floorTv.setText(floorName);
    }

    /**
     * Both buttons switch together; this view offers no way to disable just one end.
     */
    public void setBtnEnabled(boolean enabled) {
        upBtn.setEnabled(enabled);
        downBtn.setEnabled(enabled);
    }

    public interface OnFloorChangedListener {
        // type 0 = down, 1 = up; floor = the floor proposed
        void onFloorChanged(int type, int floor);
    }
}
