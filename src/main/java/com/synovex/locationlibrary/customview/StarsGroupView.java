/*
 * Shows a five-star rating row inflated from a layout and colours each star red or gray. Clicking
 * a star wired through setOnBtnListener lights it and every star before it and records the count
 * in whichStarHit. A click on the container, wired through setOnStarViewListener, reports that
 * count, while setStarValue repaints a given count without changing it.
 */
package com.synovex.locationlibrary.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.synovex.locationlibrary.R;

import java.util.ArrayList;
import java.util.List;

public class StarsGroupView extends LinearLayout {

	List<ImageButton> starIbList = null;
	int whichStarHit = 0;
	Drawable redStar;
	Drawable grayStar;
	LinearLayout starsLl;

	public StarsGroupView(Context context) {
		super(context);
		initialView(context);
	}

	public StarsGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialView(context);
	}

	public StarsGroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialView(context);
	}

	/**
	 * Inflation must come before the findViewById calls, which would otherwise find nothing; the
	 * order star_ib_1 to star_ib_5 fixes the positions used by the click and value methods.
	 */
	private void initialView(Context context) {
		starIbList = new ArrayList<ImageButton>();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.groupview_stars, this);
		getDrawableForBtn(context);
		starsLl = (LinearLayout) findViewById(R.id.stars_ll);
		starIbList.add((ImageButton) findViewById(R.id.star_ib_1));
		starIbList.add((ImageButton) findViewById(R.id.star_ib_2));
		starIbList.add((ImageButton) findViewById(R.id.star_ib_3));
		starIbList.add((ImageButton) findViewById(R.id.star_ib_4));
		starIbList.add((ImageButton) findViewById(R.id.star_ib_5));

	}
	private void getDrawableForBtn(Context context) {
		Resources resources = context.getResources();
		redStar = resources.getDrawable(R.drawable.star_pressed);
		grayStar = resources.getDrawable(R.drawable.star_default);
	}
	

	void setBtnBackground(ImageButton btn, boolean isRedStar) {
		if (isRedStar) {
			btn.setBackgroundDrawable(redStar);
		} else {
			btn.setBackgroundDrawable(grayStar);
		}
	}

	/**
	 * position is zero-based and must be below the list size; position 2 lights stars 0 to 2,
	 * grays 3 and 4, and sets whichStarHit to 3.
	 */
	public void setOnBtnListener(final ImageButton btn, final int position) {
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (int i = 0; i <= position; i++) {
					setBtnBackground(starIbList.get(i), true);
				}
				for (int i = position+1;i<starIbList.size();i++) {
					setBtnBackground(starIbList.get(i), false);
				}
				whichStarHit = position+1;
			}
		});
	}
	
	void setOnStarViewListener(final StarBtnListener starBtnListener){
		starsLl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				starBtnListener.clickStarBtn(whichStarHit);
			}
		});
	}
	public void setStarValue(int value){
		// Values outside 0 to the star count are ignored; value 3 lights stars 0 to 2 and grays 3
		// and 4, and 0 grays them all.
		if (value>=0&&value<=starIbList.size()) {
			for (int i = 0; i < value; i++) {
				setBtnBackground(starIbList.get(i), true);
			}
			for (int i = value;i<starIbList.size();i++) {
				setBtnBackground(starIbList.get(i), false);
			}
		}
	}
	interface StarBtnListener {
		public void clickStarBtn(int whichStarHit);
	}
}
