/*
 * Shows UserItem members in a swipe-menu list through BaseSwipListAdapter, with each row giving
 * the nickname, the phone number and an admin label that appears only for admins. The constructor
 * keeps its empty default list when given null, and setList stores the given list as is and
 * redraws.
 */
package com.velvono.newsmart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.UserItem;
import com.velvono.newsmart.utils.swipemenulistview.BaseSwipListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * member List
 */
public class MemberAdapter extends BaseSwipListAdapter {

    private Context context;
    List<UserItem> lists = new ArrayList<>();

    public MemberAdapter(Context context, List<UserItem> users) {
        super();
        this.context = context;
        // A null argument keeps the empty default list, so the counts stay valid.
        if (null != users)
            this.lists = users;
    }

    /**
     * Stores the list itself without copying; passing null makes getCount report 0.
     */
    public void setList(List<UserItem> users) {
        this.lists = users;
        notifyDataSetChanged();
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
    public UserItem getItem(int position) {
        // Positions outside the list give null instead of throwing.
        if (position < 0 || position >= lists.size())
            return null;
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewBean viewBean;
        if (convertView == null) {
            viewBean = new ViewBean();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_member, parent, false);
            viewBean.name = (TextView) convertView.findViewById(R.id.name);
            viewBean.phone = (TextView) convertView.findViewById(R.id.phone);
            viewBean.admin = (TextView) convertView.findViewById(R.id.txt_admin);

            convertView.setTag(viewBean);
        } else {
            viewBean = (ViewBean) convertView.getTag();
        }

        UserItem user = lists.get(position);

        viewBean.name.setText(user.getNickname(context));
        viewBean.phone.setText(user.getPhone());
        // INVISIBLE, unlike GONE, keeps the label's space, so rows with and without the admin mark
        // keep the same layout.
        if (user.getIsAdmin()) {
            viewBean.admin.setVisibility(View.VISIBLE);
        } else {
            viewBean.admin.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    public final class ViewBean {
        TextView phone;
        TextView name;
        TextView admin;
    }

}
