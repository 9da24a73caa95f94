/*
 * Shows the messages stored in the local database as a vertical list, with an edit mode for
 * selecting and deleting several at once. onCreateView binds the views and then calls loadData,
 * which reads the list and either creates the adapter or hands the existing one the new list.
 * Selection lives in each MessageBean's toDelete flag, while allSelected and toDeleteCount track
 * it so the delete button is enabled only when something is checked. The host activity must
 * implement both ScheduleFragment.ScheduleFragmentEvent and MessageFragmentEvent, because clicks
 * cast it to each of them.
 */
package com.synovex.gyapp.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synovex.gyapp.R;
import com.synovex.gyapp.activity.ShowInfosActivity;
import com.synovex.gyapp.adapter.MessageAdapter;
import com.synovex.gyapp.database.DBManager;
import com.synovex.gyapp.entity.MessageBean;

import java.util.Iterator;
import java.util.List;

/**
 * 消息界面
 */
public class MessageFragment extends Fragment implements View.OnClickListener,
        MessageAdapter.OnItemClickLitener {

    private static final String TAG = "MessageFragment";

    View view;

    Activity activity;

    //删除状态控制、
    TextView cancleTv;
    TextView editTv;
    //底部控制栏
    RelativeLayout bottomRL;
    TextView selectAllTv;
    TextView deleteTv;

    TextView noDataTv;
    RecyclerView msgLv;

    List<MessageBean> messageBeanList = null;
    MessageAdapter messageAdapter = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_msg, container, false);

        activity = getActivity();

        // initView must run before loadData, because loadData writes to noDataTv and msgLv, which
        // are only assigned there.
        initView();

        loadData();

        return view;
    }

    private void initView() {

        //删除状态控制
        cancleTv = view.findViewById(R.id.cancel_tv);//取消按钮，默认隐藏
        cancleTv.setVisibility(View.INVISIBLE);
        cancleTv.setOnClickListener(this);
        editTv =  view.findViewById(R.id.edit_tv);//编辑按钮，默认显示
        editTv.setOnClickListener(this);

        noDataTv = view.findViewById(R.id.no_data_tv);
        msgLv = view.findViewById(R.id.recycleview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        msgLv.setLayoutManager(layoutManager);

        /* 编辑状态控制以下*/
        bottomRL =  view.findViewById(R.id.bottom_rl);//默认隐藏
        bottomRL.setVisibility(View.GONE);

        selectAllTv = view.findViewById(R.id.select_all_tv);
        selectAllTv.setOnClickListener(this);

        deleteTv =  view.findViewById(R.id.delete_tv);
        deleteTv.setOnClickListener(this);
    }

    public void loadData(){

        // The returned list must not be null, because its size is read right after it is fetched.
        messageBeanList = DBManager.instance(activity).selectMessageList();
        Log.e(TAG, messageBeanList.toString());
        if (messageBeanList.size() == 0){
            noDataTv.setVisibility(View.VISIBLE);
        }else{
            noDataTv.setVisibility(View.INVISIBLE);
        }

        // On the first call the adapter is created and attached. Later calls, since loadData is
        // public, keep the same adapter and its edit-mode setting and only swap in the fresh list.
        if (messageAdapter == null) {
            messageAdapter = new MessageAdapter(activity, this, messageBeanList);
            msgLv.setAdapter(messageAdapter);
        } else {
            messageAdapter.setMessageBeenList(messageBeanList);
            messageAdapter.notifyDataSetChanged();
        }

    }

    //全选
    private boolean allSelected = false;
    //选中删除的个数
    private int toDeleteCount = 0;

    /**
     * Only the beans' flags change here, so each caller notifies the adapter afterwards to redraw
     * the checkboxes.
     */
    private void allCheck(boolean allSelected) {
        for (MessageBean messageBean : messageBeanList){
            messageBean.setToDelete(allSelected);
        }
    }

    /**
     * Colour and enabled state change together, so a gray delete button also ignores taps.
     */
    private void setDeleteBtnEnable(boolean enable){
        if (enable){
            deleteTv.setTextColor(getResources().getColor(R.color.black_color));
        }else{
            deleteTv.setTextColor(getResources().getColor(R.color.gray_color));
        }
        deleteTv.setEnabled(enable);
    }

    @Override
    public void onClick(View view) {
        // Entering edit mode swaps Edit for Cancel, shows the select-all and delete bar, and
        // switches the adapter to selection display. The host's onHideBottomBar gets false here
        // and true on cancel.
        if (view.getId() == R.id.edit_tv) {
            ((ScheduleFragment.ScheduleFragmentEvent)activity).onHideBottomBar(false);
            bottomRL.setVisibility(View.VISIBLE);
            cancleTv.setVisibility(View.VISIBLE);
            editTv.setVisibility(View.INVISIBLE);

            messageAdapter.setToDelete(true);
            messageAdapter.notifyDataSetChanged();
        } else if (view.getId() == R.id.cancel_tv) {
            ((ScheduleFragment.ScheduleFragmentEvent)activity).onHideBottomBar(true);
            bottomRL.setVisibility(View.GONE);
            cancleTv.setVisibility(View.INVISIBLE);
            editTv.setVisibility(View.VISIBLE);

            // Cancel clears every piece of selection state (flag, counter, each bean's flag,
            // button and label), so the next edit session starts with nothing checked.
            allSelected = false;
            toDeleteCount = 0;
            allCheck(false);
            setDeleteBtnEnable(false);
            selectAllTv.setText("全选");
            messageAdapter.setToDelete(false);
            messageAdapter.notifyDataSetChanged();

        } else if (view.getId() == R.id.select_all_tv) {
            //全选
            allSelected = !allSelected;
            // The counter jumps straight to the full size so that later unchecks in onItemCheck
            // count down from there. For example, with 5 messages, select all gives 5 and
            // unchecking one gives 4, so the button stays enabled.
            allCheck(allSelected);
            if (allSelected) {
                toDeleteCount = messageBeanList.size();
                setDeleteBtnEnable(true);
                selectAllTv.setText("取消全选");
            } else {
                toDeleteCount = 0;
                setDeleteBtnEnable(false);
                selectAllTv.setText("全选");
            }
            // The adapter is set to selection mode again so the list stays in edit mode after the
            // toggle.
            messageAdapter.setToDelete(true);
            messageAdapter.notifyDataSetChanged();

        } else if (view.getId() == R.id.delete_tv) {

            // Removing through the Iterator lets items leave the list during the loop without a
            // ConcurrentModificationException. Each removed bean is also deleted from the database
            // by its id.
            Iterator<MessageBean> iter = messageBeanList.iterator();
            while (iter.hasNext()){
                MessageBean messageBean = iter.next();
                if (messageBean.isToDelete()) {
                    Log.e(TAG, messageBean.toString());
                    iter.remove();
                    DBManager.instance(getActivity()).deleteMessgae(messageBean.getId());
                }
            }

            messageAdapter.notifyDataSetChanged();

            if (messageBeanList.size() == 0){
                noDataTv.setVisibility(View.VISIBLE);
            }else{
                noDataTv.setVisibility(View.INVISIBLE);
            }

            // Every bean still in the list has its flag false, because the flagged ones were
            // removed, so a counter of 0 matches. Edit mode itself stays on.
            setDeleteBtnEnable(false);
            allSelected = false;
            toDeleteCount = 0;
            selectAllTv.setText("全选");

        }
    }

    @Override
    public void onItemClick(MessageBean messageBean) {

        // The tapped bean goes to the database update and to the host's reportMsgRead before
        // ShowInfosActivity opens with its sender, time and text as extras.
        DBManager.instance(activity).updateMessage(messageBean);

        ((MessageFragmentEvent)activity).reportMsgRead(messageBean);

        Intent intent = new Intent(activity, ShowInfosActivity.class);
        intent.putExtra("infosType", ShowInfosActivity.INFOS_TYPE_FOR_MSG);
        intent.putExtra("sender", messageBean.getSender());
        intent.putExtra("time", messageBean.getTime());
        intent.putExtra("msgTxt", messageBean.getContent());
        activity.startActivity(intent);

    }

    @Override
    public void onItemCheck(MessageBean messageBean) {

        // The bean's flag is read as its new state: checked counts up and unchecked counts down,
        // and the button changes only when the count crosses zero. For example, checking one at 0
        // enables the button and gives 1, and unchecking it returns to 0 and disables it.
        if (messageBean.isToDelete()){
            if (toDeleteCount == 0){
                setDeleteBtnEnable(true);
            }
            toDeleteCount++;
        }else{
            toDeleteCount--;
            if (toDeleteCount == 0){
                setDeleteBtnEnable(false);
            }
        }

    }

    /**
     * Callback the host activity must implement; onItemClick casts the activity to this type.
     */
    public interface MessageFragmentEvent{

        void reportMsgRead(MessageBean messageBean);

    }
}
