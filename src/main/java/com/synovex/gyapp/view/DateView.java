/*
 * Draws a five-item date filter, all plus Thursday to Sunday, and keeps one item styled as
 * selected. changeDate does the restyling: it resets the item stored in lastDate to grey, paints
 * the new one dark with white text, then records it. setOnSelectDateEventListener wires each item
 * to call changeDate and then report the new value, skipping taps on the item already selected.
 */
package com.synovex.gyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synovex.gyapp.R;

public class DateView extends LinearLayout {

    /**
     * Values of lastDate and of the date passed to changeDate and to the callback; they map
     * one-to-one onto the five item layouts.
     */
    public static final int ALL = 0;
    public static final int THU = 1;
    public static final int FRI = 2;
    public static final int SAT = 3;
    public static final int SUN = 4;

    LinearLayout allLL;
    LinearLayout thursdayLL;
    LinearLayout fridayLL;
    LinearLayout saturdayLL;
    LinearLayout sundayLL;
    /**
     * The all item carries one text view and each day item two; changeDate recolors a day's pair
     * together.
     */
    TextView tv_0;
    TextView tv_11;
    TextView tv_12;
    TextView tv_21;
    TextView tv_22;
    TextView tv_31;
    TextView tv_32;
    TextView tv_41;
    TextView tv_42;

    /**
     * Starts as ALL, so the first changeDate restyles the all item as unselected.
     */
    private int lastDate = ALL;

    public DateView(Context context) {
        super(context);
        initailView(context);
    }

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initailView(context);
    }

    public DateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initailView(context);
    }

    private void initailView(Context context){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_date, this);
        allLL = findViewById(R.id.all_ll);
        thursdayLL = findViewById(R.id.thursday_ll);
        fridayLL = findViewById(R.id.friday_ll);
        saturdayLL = findViewById(R.id.saturday_ll);
        sundayLL = findViewById(R.id.sunday_ll);
        tv_0 = findViewById(R.id.tv_0);
        tv_11 = findViewById(R.id.tv_11);
        tv_12 = findViewById(R.id.tv_12);
        tv_21 = findViewById(R.id.tv_21);
        tv_22 = findViewById(R.id.tv_22);
        tv_31 = findViewById(R.id.tv_31);
        tv_32 = findViewById(R.id.tv_32);
        tv_41 = findViewById(R.id.tv_41);
        tv_42 = findViewById(R.id.tv_42);
    }

    /**
     * Calling with the current value is harmless: the reset runs before the highlight, so the item
     * ends up selected again. A value outside 0 to 4 matches no branch, so after the reset nothing
     * is selected, yet it is still stored and the next call resets nothing.
     */
    public void changeDate(int date){

        // Unselected look: light grey background, dark grey text.
        if(lastDate == ALL){
            allLL.setBackgroundResource(R.color.light_gray_color);
            tv_0.setTextColor(getResources().getColor(R.color.dark_gray_color));
        }else if(lastDate == THU){
            thursdayLL.setBackgroundResource(R.color.light_gray_color);
            tv_11.setTextColor(getResources().getColor(R.color.dark_gray_color));
            tv_12.setTextColor(getResources().getColor(R.color.dark_gray_color));
        }else if(lastDate == FRI){
            fridayLL.setBackgroundResource(R.color.light_gray_color);
            tv_21.setTextColor(getResources().getColor(R.color.dark_gray_color));
            tv_22.setTextColor(getResources().getColor(R.color.dark_gray_color));
        }else if(lastDate == SAT){
            saturdayLL.setBackgroundResource(R.color.light_gray_color);
            tv_31.setTextColor(getResources().getColor(R.color.dark_gray_color));
            tv_32.setTextColor(getResources().getColor(R.color.dark_gray_color));
        }else if(lastDate == SUN){
            sundayLL.setBackgroundResource(R.color.light_gray_color);
            tv_41.setTextColor(getResources().getColor(R.color.dark_gray_color));
            tv_42.setTextColor(getResources().getColor(R.color.dark_gray_color));
        }

        // Selected look: dark grey background, white text.
        if(date == ALL){
            allLL.setBackgroundResource(R.color.dark_gray_color);
            tv_0.setTextColor(getResources().getColor(R.color.white_color));
        }else if(date == THU){
            thursdayLL.setBackgroundResource(R.color.dark_gray_color);
            tv_11.setTextColor(getResources().getColor(R.color.white_color));
            tv_12.setTextColor(getResources().getColor(R.color.white_color));
        }else if(date == FRI){
            fridayLL.setBackgroundResource(R.color.dark_gray_color);
            tv_21.setTextColor(getResources().getColor(R.color.white_color));
            tv_22.setTextColor(getResources().getColor(R.color.white_color));
        }else if(date == SAT){
            saturdayLL.setBackgroundResource(R.color.dark_gray_color);
            tv_31.setTextColor(getResources().getColor(R.color.white_color));
            tv_32.setTextColor(getResources().getColor(R.color.white_color));
        }else if(date == SUN){
            sundayLL.setBackgroundResource(R.color.dark_gray_color);
            tv_41.setTextColor(getResources().getColor(R.color.white_color));
            tv_42.setTextColor(getResources().getColor(R.color.white_color));
        }
        // The click listeners read this back right after the call, so the callback gets the new
        // date.
        lastDate = date;
    }

    /**
     * The event is captured by each listener; calling this again installs new listeners that
     * replace the old ones. Changing the date from code through changeDate never fires the
     * callback.
     */
    public void setOnSelectDateEventListener(final DateViewEvent event){
        allLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips re-selecting the current item, so repeated taps send no duplicate events.
                if(lastDate != ALL){
                    changeDate(ALL);
                    event.onSelectDateEvent(lastDate);
                }
            }
        });
        thursdayLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(THU != lastDate){
                    changeDate(THU);
                    event.onSelectDateEvent(lastDate);
                }
            }
        });
        fridayLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(FRI != lastDate){
                    changeDate(FRI);
                    event.onSelectDateEvent(lastDate);
                }
            }
        });
        saturdayLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SAT != lastDate){
                    changeDate(SAT);
                    event.onSelectDateEvent(lastDate);
                }
            }
        });
        sundayLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(SUN != lastDate){
                    changeDate(SUN);
                    event.onSelectDateEvent(lastDate);
                }
            }
        });
    }

    public interface DateViewEvent{
        void onSelectDateEvent(int date);
    }

}
