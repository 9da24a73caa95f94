/*
 * Feeds a list of comment records into a list view, one item_comment row per record. getView
 * reuses recycled rows through a ViewHolder kept in the row's tag, and the holder fills the
 * avatar, name, text, time and star rating from the record. The list given to the constructor or
 * setList must not be null, because getCount reads its size directly.
 */
package com.synovex.locationlibrary.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synovex.locationlibrary.R;
import com.synovex.locationlibrary.customview.CircleImageView;
import com.synovex.locationlibrary.customview.StarsGroupView;
import com.synovex.locationlibrary.entity.CommentListBean;
import com.synovex.locationlibrary.util.ImageLoad;
import com.synovex.locationlibrary.util.StringUtils;

import java.util.List;

/**
 * 评论列表
 */

public class CommentAdapter extends BaseAdapter {

    Activity activity = null;
    List<CommentListBean.Comment> list = null;

    public CommentAdapter(Activity activity, List<CommentListBean.Comment> list) {
        this.activity = activity;
        this.list = list;
    }

    /**
     * Only the reference is replaced; the list view shows the new contents after
     * notifyDataSetChanged is called on this adapter.
     */
    public void setList(List<CommentListBean.Comment> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public CommentListBean.Comment getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        CommentListBean.Comment result = getItem(i);
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // child lookups are cached once in the tag; recycled rows skip both steps.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_comment, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.setCommentInfos(result);
        return convertView;
    }

    /**
     * Item实体类
     */
    private class ViewHolder {
        CircleImageView headIv;
        TextView nameTv;
        TextView contentTv;
        TextView timeTv;
        StarsGroupView starsGroupView;

        public ViewHolder(View v) {
            headIv = (CircleImageView) v.findViewById(R.id.head_img_iv);
            nameTv = (TextView) v.findViewById(R.id.name_tv);
            contentTv = (TextView) v.findViewById(R.id.comment_content_tv);
            timeTv = (TextView) v.findViewById(R.id.time_tv);
            starsGroupView = (StarsGroupView) v.findViewById(R.id.star_gv);
        }

        public void setCommentInfos(CommentListBean.Comment result) {
            // When StringUtils reports the avatar URL empty, the default head icon is set
            // explicitly, which also replaces an image left from the row's previous use.
            if (!StringUtils.instance().checkEmpty(result.getHeadImgUrl())) {
                ImageLoad.getInstance(activity).setImageToView(result.getHeadImgUrl(), headIv);
            } else {
                headIv.setImageResource(R.mipmap.head_img_icon);
            }
            contentTv.setText(result.getComment());
            nameTv.setText(result.getUser());
            timeTv.setText(result.getDatetime());
            // A count of zero or more is shown as is; a negative value such as -1 falls back to
            // five stars.
            if (result.getStarCount() > -1) {
                starsGroupView.setStarValue(result.getStarCount());
            } else {
                starsGroupView.setStarValue(5);
            }
        }
    }
}
