/*
 * Lists MsgItem messages, showing each title in its own color above the message text. Every change
 * goes through refresh, which passes the current count to the GateContainer singleton, shows the
 * hint view only while the list is empty, and redraws. The list starts empty until setList is
 * called.
 */
package com.velvono.newsmart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.GateContainer;
import com.velvono.newsmart.data.MsgItem;

import java.util.ArrayList;
import java.util.List;

/**
 * message List
 */
public class MsgAdapter extends BaseAdapter {

    private Context context;
    /**
     * Starts empty so that getCount and remove work before setList.
     */
    List<MsgItem> lists = new ArrayList<>();
    private View hint = null;

    public MsgAdapter(Context context, View hint) {
        super();
        this.context = context;
        this.hint = hint;
    }

    /**
     * Calls lists.size() and isEmpty(), so lists must be non-null whenever this runs, including
     * after setList.
     */
    private void refresh() {
        GateContainer.getInstance(context).setMessage(lists.size());
        if (null != hint) {
            if (lists.isEmpty())
                hint.setVisibility(View.VISIBLE);
            else
                hint.setVisibility(View.GONE);
        }
        notifyDataSetChanged();
    }

    public void setList(List<MsgItem> lists) {
        this.lists = lists;
        refresh();
    }

    /**
     * An out-of-range index changes nothing, but the count and hint are still refreshed.
     */
    public void remove(int index) {
        if (index >= 0 && index < lists.size())
            lists.remove(index);

        refresh();
    }

    @SuppressWarnings("unused")
    @Override
    public int getCount() {
        if (null != lists)
            return lists.size();
        else
            return 0;
    }

    @Override
    public MsgItem getItem(int position) {
        if (position < 0 || position >= lists.size())
            return null;
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewBean viewBean;
        if (convertView == null) {
            viewBean = new ViewBean();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_msg, parent, false);
            viewBean.title = (TextView) convertView.findViewById(R.id.title);
            viewBean.msg = (TextView) convertView.findViewById(R.id.msg);
            convertView.setTag(viewBean);
        } else {
            viewBean = (ViewBean) convertView.getTag();
        }

        MsgItem item = lists.get(position);

        viewBean.title.setText(item.getTitle());
        // getColor on the resources means item.getColor() must return a color resource id, not a
        // color value.
        viewBean.title.setTextColor(context.getResources().getColor(item.getColor()));

        viewBean.msg.setText(item.getMsg());

        return convertView;
    }

    public final class ViewBean {
        TextView title;
        TextView msg;
    }

}
