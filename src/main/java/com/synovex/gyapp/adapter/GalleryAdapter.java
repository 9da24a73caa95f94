/*
 * Binds a list of GalleryBean items to item_gallery rows, each showing an image resource and a
 * name. The type given at construction is fixed for the adapter; a bean's tag is shown only when
 * the type is 3 and the tag is not null, and hidden in every other case. Row clicks go to an
 * optional listener set after construction, with the row view, its current adapter position and
 * the bean.
 */
package com.synovex.gyapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synovex.gyapp.R;
import com.synovex.gyapp.entity.GalleryBean;

import java.util.List;

/**
 * 首页横向图片列表：图片和名称，类型 3（特产）另显示分类标签。
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    private LayoutInflater inflater;
    private List<GalleryBean> datas;
    /**
     * The list kind chosen by the caller; it is compared only against 3 in onBindViewHolder.
     */
    private int type;
    private OnItemClickLitener onItemClickLitener;

    public GalleryAdapter(Context context, List<GalleryBean> datas, int type) {
        this.inflater = LayoutInflater.from(context);
        this.datas = datas;
        this.type = type;
    }

    public void setOnItemClickLitener(OnItemClickLitener onItemClickLitener) {
        this.onItemClickLitener = onItemClickLitener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_gallery, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final GalleryBean galleryBean = datas.get(position);
        holder.imageView.setImageResource(galleryBean.getImgResId());
        holder.nameTv.setText(galleryBean.getName());
        // Rows are recycled, so the else branch must hide the tag explicitly, or a tag from an
        // earlier bean could stay visible.
        if (type == 3 && galleryBean.getTag() != null) {
            holder.tagTv.setText(galleryBean.getTag());
            holder.tagTv.setVisibility(View.VISIBLE);
        } else {
            holder.tagTv.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickLitener != null) {
                    // getAdapterPosition is read at click time rather than captured at bind time,
                    // so it reflects moves since binding; it can be RecyclerView.NO_POSITION (-1)
                    // while the row is being removed.
                    onItemClickLitener.onItemClick(holder.itemView, holder.getAdapterPosition(), galleryBean);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list is kept as passed in, so a null list throws here.
        return datas.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView nameTv;
        TextView tagTv;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.gallery_iv);
            nameTv = (TextView) itemView.findViewById(R.id.gallery_name_tv);
            tagTv = (TextView) itemView.findViewById(R.id.tag_tv);
        }
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position, GalleryBean galleryBean);
    }
}
