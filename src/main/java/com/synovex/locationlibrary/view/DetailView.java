/*
 * Inflates the detail layout and fills it from one SearchResult.Result, then forwards taps on the
 * go button, the close icon and the phone number to a DetailViewEvent listener. The go button
 * toggles with inUsing: the first tap starts a route and hides the close icon, and the next tap
 * asks to stop and restores the button. The click handlers and setDistanceTv all read the stored
 * result, so setDetailData must run before them. The listener must be set before any tap.
 */
package com.synovex.locationlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synovex.locationlibrary.R;
import com.synovex.locationlibrary.adapter.CommentAdapter;
import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.customview.CircleImageView;
import com.synovex.locationlibrary.customview.StarsGroupView;
import com.synovex.locationlibrary.entity.SearchResult;
import com.synovex.locationlibrary.util.ImageLoad;
import com.synovex.locationlibrary.util.StringUtils;

/**
 * The detail page of the slide view: one place with its stars, price, phone and introduction, the
 * go button ("去这里", in use while a route is shown) and the comment list.
 */
public class DetailView extends LinearLayout {

    private CircleImageView logoIv;
    private TextView nameTv, distanceTv, pathSequanceTv, priceTv, telTv, introduceTv, gotoTv;
    private ImageView cancleIv;
    private StarsGroupView starsGroupView;
    private ListView commentLv;
    private DetailViewEvent event;
    private SearchResult.Result result;
    /**
     * Defaults to the airport, so comments are allowed until setSiteType says otherwise.
     */
    private int siteType = Constant.TYPE_AIRPORT;
    /**
     * true while the go button is in use, that is from the tap on "去这里" to stop or recovery
     */
    private boolean inUsing = false;

    public DetailView(Context context) {
        super(context);
        initialView(context);
    }

    public DetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialView(context);
    }

    /**
     * Both constructors call this. The layout is inflated into this view, so the ids below are
     * found among its children.
     */
    private void initialView(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_detail, this);
        logoIv = (CircleImageView) findViewById(R.id.logo_iv);
        nameTv = (TextView) findViewById(R.id.name_tv);
        cancleIv = (ImageView) findViewById(R.id.cancle_iv);
        distanceTv = (TextView) findViewById(R.id.distance_tv);
        pathSequanceTv = (TextView) findViewById(R.id.path_sequance_tv);
        starsGroupView = (StarsGroupView) findViewById(R.id.star_gv);
        priceTv = (TextView) findViewById(R.id.price_tv);
        telTv = (TextView) findViewById(R.id.tel_tv);
        introduceTv = (TextView) findViewById(R.id.introduce_tv);
        gotoTv = (TextView) findViewById(R.id.go_tv);
        commentLv = (ListView) findViewById(R.id.comment_lv);

        gotoTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // First tap: mark the button in use, hide the close icon so it can't be tapped
                // while a route runs, grey the button, and ask the listener to start with
                // isCancled false.
                if (!inUsing) {
                    inUsing = true;
                    showCancleIv(false);
                    gotoTv.setBackgroundResource(R.color.gray_color);
                    event.gotoThereEvent(result, false);
                } else {
                    event.gotoThereEvent(result, true);
                    recoverGotoBtn();
                }
            }
        });
        cancleIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                event.cancleShowDetailEvent();
            }
        });
        telTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a non-empty number is passed on. In that case setDetailData also leaves the
                // label blank.
                if (!StringUtils.instance().checkEmpty(result.getTel())) {
                    event.callTelEvent(result.getTel());
                }
            }
        });
    }

    public void setOnDetailViewListener(DetailViewEvent event) {
        this.event = event;
    }

    /**
     * Comments are kept for the airport only; the exhibition's page has none.
     */
    public void setSiteType(int siteType) {
        this.siteType = siteType;
        // This only hides the list. Switching back to the airport does not show it again until
        // showCommentLv(true) is called.
        if (siteType == Constant.TYPE_EXHIBIT) {
            showCommentLv(false);
        }
    }

    public void setCommentAdapter(CommentAdapter adapter) {
        commentLv.setAdapter(adapter);
    }

    public void showCommentLv(boolean visibled) {
        // The site type wins over the argument: for the exhibition the list stays GONE even when
        // true is passed.
        commentLv.setVisibility(visibled && siteType != Constant.TYPE_EXHIBIT ? VISIBLE : GONE);
    }

    /**
     * Keeps the result itself, so that setDistanceTv shows its distance as it changes.
     */
    public void setDetailData(SearchResult.Result result) {
        this.result = result;
        nameTv.setText(result.getName());
        setDistanceTv();
        starsGroupView.setStarValue(result.getStar());
        // An average price of zero or less leaves the label empty. For example, 35 shows as 人均35元.
        priceTv.setText(result.getAvgPrice() > 0 ? "人均" + result.getAvgPrice() + "元" : "");
        telTv.setText(StringUtils.instance().checkEmpty(result.getTel()) ? "" : "电话：" + result.getTel());
        introduceTv.setText(result.getIntroduce());
        if (!StringUtils.instance().checkEmpty(result.getLogoUrl())) {
            // The logo path is appended to Constant.LOGO_URL. Without a path, the local
            // placeholder image is set instead.
            ImageLoad.getInstance(getContext()).setImageToView(Constant.LOGO_URL + result.getLogoUrl(), logoIv);
        } else {
            logoIv.setImageResource(R.mipmap.no_pic_bg);
        }
    }

    public void showCancleIv(boolean visibled) {
        // INVISIBLE rather than GONE keeps the icon's space, so the row around it does not shift
        // when it hides.
        cancleIv.setVisibility(visibled ? VISIBLE : INVISIBLE);
    }

    public void setPathSequanceTv(String pathSequance) {
        pathSequanceTv.setText(pathSequance);
    }

    public void setDistanceTv() {
        // Reads the distance from the stored result on every call, so calling again after the
        // distance changes refreshes the text. setDetailData must have run first.
        distanceTv.setText("距离您" + result.getDistance() + "米");
    }

    public void setGotoBtnText(String txt) {
        gotoTv.setText(txt);
    }

    public void setGotoBtnEnabled(boolean enabled) {
        gotoTv.setEnabled(enabled);
    }

    public boolean isInUsing() {
        return inUsing;
    }

    public void recoverGotoBtn() {
        // Undoes everything the first go tap changed: the flag, the close icon, the label and the
        // background. The first tap does not set the label, so until then it shows whatever
        // setGotoBtnText put there.
        inUsing = false;
        showCancleIv(true);
        gotoTv.setText("去这里");
        gotoTv.setBackgroundResource(R.drawable.textview_bg_shape);
    }

    /**
     * In this view each method is called from a click listener.
     */
    public interface DetailViewEvent {
        // go there (isCancled false) or stop the route (true)
        void gotoThereEvent(SearchResult.Result result, boolean isCancled);

        void cancleShowDetailEvent();

        /**
         * Receives only a non-empty number.
         */
        void callTelEvent(String tel);
    }
}
