/*
 * Shows MessageBean rows with sender, content, time and an unread marker, plus a check box that is
 * visible only while the adapter-wide toDelete mode is on. The caller sets that mode through
 * setToDelete, and a change shows up as rows are rebound. In delete mode a row click is forwarded
 * to the check box, which flips the bean's own toDelete mark and reports onItemCheck; outside it a
 * click marks the bean read and reports onItemClick. The listener is required, since both click
 * handlers call it without a null check.
 */
package com.synovex.gyapp.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synovex.gyapp.R;
import com.synovex.gyapp.entity.MessageBean;

import java.util.List;

/**
 * 消息列表：发送者、内容、时间和未读标记；编辑状态下每行显示勾选框。
 * 点击一行先标记为已读再回调 onItemClick；点击勾选框先切换 toDelete 再回调 onItemCheck。
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    private Activity activity;
    private OnItemClickLitener listener;
    private List<MessageBean> messageBeenList;
    /**
     * Adapter-wide edit mode, separate from each bean's own toDelete mark.
     */
    private boolean toDelete = false;

    public MessageAdapter(Activity activity, OnItemClickLitener listener, List<MessageBean> messageBeenList) {
        this.activity = activity;
        this.listener = listener;
        this.messageBeenList = messageBeenList;
    }

    /**
     * Replaces the list only; the caller must notify the adapter for the rows to refresh.
     */
    public void setMessageBeenList(List<MessageBean> messageBeenList) {
        this.messageBeenList = messageBeenList;
    }

    public void setToDelete(boolean toDelete) {
        this.toDelete = toDelete;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final MessageBean messageBean = messageBeenList.get(position);
        holder.senderTv.setText(messageBean.getSender());
        holder.contentTv.setText(messageBean.getContent());
        holder.timeTv.setText(messageBean.getTime());
        holder.unreadTv.setVisibility(messageBean.isRead() ? View.GONE : View.VISIBLE);
        // Both the visibility and the check image are set on every bind because holders are
        // recycled between beans.
        holder.checkIv.setVisibility(toDelete ? View.VISIBLE : View.GONE);
        holder.checkIv.setImageResource(messageBean.isToDelete() ? R.mipmap.cb_check : R.mipmap.cb_uncheck);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toDelete) {
                    // Routes through the check box's own listener, so in delete mode a row click
                    // and a check-box click behave the same.
                    holder.checkIv.performClick();
                    return;
                }
                messageBean.setRead(true);
                // Hides the marker directly so the change shows without a rebind.
                holder.unreadTv.setVisibility(View.GONE);
                listener.onItemClick(messageBean);
            }
        });
        holder.checkIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageBean.setToDelete(!messageBean.isToDelete());
                holder.checkIv.setImageResource(messageBean.isToDelete() ? R.mipmap.cb_check : R.mipmap.cb_uncheck);
                listener.onItemCheck(messageBean);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of throwing.
        return messageBeenList == null ? 0 : messageBeenList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView checkIv;
        TextView senderTv;
        TextView contentTv;
        TextView timeTv;
        TextView unreadTv;

        ViewHolder(View itemView) {
            super(itemView);
            checkIv = (ImageView) itemView.findViewById(R.id.check_iv);
            senderTv = (TextView) itemView.findViewById(R.id.sender_tv);
            contentTv = (TextView) itemView.findViewById(R.id.content_tv);
            timeTv = (TextView) itemView.findViewById(R.id.msg_time_tv);
            unreadTv = (TextView) itemView.findViewById(R.id.unread_tv);
        }
    }

    public interface OnItemClickLitener {
        void onItemClick(MessageBean messageBean);

        void onItemCheck(MessageBean messageBean);
    }
}
