/*
 * Wraps an inflated tip layout without being a View itself; the caller gets the layout from
 * getView and attaches it. A tap on the text reports onDismissEvent and a tap on the button
 * reports onPlanEvent, both to the callback given in the constructor.
 */
package com.synovex.locationlibrary.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synovex.locationlibrary.R;

// 点a到达点b的对话框
public class TipView {
	Context context = null;
	TipViewEvent tipViewImpl = null;
	LayoutInflater inflater = null;
	View view = null;
	TextView textView;
	Button btn;

	public TipView(Context context, TipViewEvent targettipViewImpl) {
		this.context = context;
		this.tipViewImpl = targettipViewImpl;
		initView();
	}

	// 初始化弹窗页面
	private void initView() {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the caller is responsible for adding the view to a
		// container.
		view = inflater.inflate(R.layout.view_tip, null);
		textView = (TextView) view.findViewById(R.id.txt_tv);
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the callback stored at construction, which must be non-null or a tap
				// throws.
				TipView.this.tipViewImpl.onDismissEvent();
			}
		});
		btn = (Button) view.findViewById(R.id.btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TipView.this.tipViewImpl.onPlanEvent();
			}
		});
	}

	public void setTxt(String txt) {
		textView.setText(txt);
	}

	public interface TipViewEvent {
		void onDismissEvent();

		void onPlanEvent();
	}

	public View getView() {
		return view;
	}

}
