/*
 * Shows one flight's number, date, route and times in an inflated row, with an optional checkbox
 * drawn as an image. The checkbox state lives in the checked field; setCheckBox updates it and the
 * image, and the click listener toggles it and reports the row's id with the new state to a
 * FlightViewEvent.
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

/**
 * 航班view
 */
public class FlightView extends LinearLayout {

    private ImageView checkBox;
    private ImageView logo;
    private TextView idTv;
    private TextView dateTv;
    private TextView fromTv;
    private TextView toTv;
    private TextView takeOffTimeTv;
    private TextView arriveAtTimeTv;
    /**
     * Stays -1 until setFlightInfos supplies the id that checkbox events report.
     */
    private int id = -1;

    private boolean checked = false;

    public FlightView(Context context) {
        super(context);
        initailView(context);
    }

    public FlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initailView(context);
    }

    public FlightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initailView(context);
    }

    private void initailView(Context context){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_flight_infos, this);
        checkBox = findViewById(R.id.check_box);
        logo = findViewById(R.id.flight_logo_iv);
        idTv = findViewById(R.id.flight_id_tv);
        dateTv = findViewById(R.id.flight_date_tv);
        fromTv = findViewById(R.id.flight_from_tv);
        toTv = findViewById(R.id.flight_to_tv);
        takeOffTimeTv = findViewById(R.id.take_off_time_tv);
        arriveAtTimeTv = findViewById(R.id.arrive_at_time_tv);
    }

    public void setFlightInfos(int id, String logoUrl, String number, String date, String from,
                               String to, String takeOffTime, String arriveAtTime){
        this.id = id;
        idTv.setText(number);
        dateTv.setText(date);
        fromTv.setText(from);
        toTv.setText(to);
        takeOffTimeTv.setText(takeOffTime);
        arriveAtTimeTv.setText(arriveAtTime);
    }

    public void showCheckBox(boolean show){
        if(show){
            checkBox.setVisibility(VISIBLE);
        }else{
            checkBox.setVisibility(GONE);
        }
    }

    /**
     * Changes only the state and the drawn image; it fires no event, so code can set rows without
     * triggering callbacks.
     */
    public void setCheckBox(boolean check){
        checked = check;
        if(check){
            checkBox.setBackgroundResource(R.mipmap.cb_check);
        }else{
            checkBox.setBackgroundResource(R.mipmap.cb_uncheck);
        }
    }

    public interface FlightViewEvent{
        void flightCheckBoxEvent(int id, boolean checked);
    }

    /**
     * The id is read at click time, so events report -1 unless setFlightInfos ran before the tap.
     * Visibility is set separately through showCheckBox.
     */
    public void setCheckBoxListener(final FlightViewEvent event){
        checkBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles first so the callback receives the state after the tap; for example, an
                // unchecked box reports true.
                setCheckBox(!checked);
                event.flightCheckBoxEvent(id, checked);
            }
        });
    }
}
