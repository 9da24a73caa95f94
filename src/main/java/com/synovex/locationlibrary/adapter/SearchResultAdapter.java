/*
 * Shows search results as numbered rows with a logo, name, zone or floor label and distance.
 * Results arrive through setResults rather than the constructor, so that call must come before the
 * adapter is attached, since getCount reads results.size(). Rows are recycled with a ViewHolder
 * kept in the view tag, and getView passes a one-based position to label each row.
 */
package com.synovex.locationlibrary.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synovex.locationlibrary.R;
import com.synovex.locationlibrary.contant.Constant;
import com.synovex.locationlibrary.customview.CircleImageView;
import com.synovex.locationlibrary.entity.SearchResult;
import com.synovex.locationlibrary.util.ImageLoad;
import com.synovex.locationlibrary.util.StringUtils;

import java.util.List;

public class SearchResultAdapter extends BaseAdapter {

    private static final String TAG = "ResultAdapter";
    Activity activity;
    List<SearchResult.Result> results = null;

    public SearchResultAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setResults(List<SearchResult.Result> results) {
        this.results = results;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public SearchResult.Result getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        SearchResult.Result result = getItem(position);
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_search_view, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The position is shifted by one so the first row reads "1 · name".
        viewHolder.setPointInfos(result, position + 1);
        return convertView;
    }

    /**
     * Item实体类
     */
    private class ViewHolder {
        CircleImageView pictureIv;
        TextView nameTv;
        TextView floorTv;
        TextView distanceTv;

        public ViewHolder(View v) {
            pictureIv = (CircleImageView) v.findViewById(R.id.search_result_iv);
            nameTv = (TextView) v.findViewById(R.id.search_result_tv);
            floorTv = (TextView) v.findViewById(R.id.floor_tv);
            distanceTv = (TextView) v.findViewById(R.id.distance_tv);
        }

        public void setPointInfos(SearchResult.Result result, int index) {
            if (!StringUtils.instance().checkEmpty(result.getLogoUrl())) {
                // A non-empty logo value is appended to Constant.LOGO_URL to form the image
                // address; an empty one sets the placeholder so a recycled row does not keep a
                // previous logo.
                ImageLoad.getInstance(activity).setImageToView(Constant.LOGO_URL + result.getLogoUrl(), pictureIv);
            } else {
                pictureIv.setImageResource(R.mipmap.no_pic_bg);
            }
            nameTv.setText(index + " · " + result.getName());
            // A room number takes precedence over the floor: roomNum "A12" gives "A12号区",
            // otherwise floorName "3" gives "3楼".
            if (!StringUtils.instance().checkEmpty(result.getRoomNum())) {
                floorTv.setText(result.getRoomNum() + "号区");
            } else {
                floorTv.setText(result.getFloorName() + "楼");
            }
            // The distance is printed as is with an m suffix, so 35 becomes "距离您35m".
            distanceTv.setText("距离您" + result.getDistance() + "m");
        }
    }
}
