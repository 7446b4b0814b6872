/*
 * Lists devices to pick an action from, using one row layout for single-endpoint devices and
 * another for two-endpoint devices. Each row has open, close and switch buttons per endpoint, and
 * a tap passes the button's view id and the row position to the AdapterListener. setList swaps in
 * new data and shows the hint view only when the list is empty.
 */
package com.velvono.newsmart.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.DevItem;
import com.velvono.newsmart.utils.AdapterListener;

import java.util.List;

public class ActionSelAdapter extends BaseAdapter {

    private final int VIEW_TYPE_COUNT = 2;
    private final int VIEW_TYPE_SIGNLE_SWITCH = 0;
    private final int VIEW_TYPE_DOUBLE_SWITCH = 1;

	private Context context;

    private List<DevItem> lists;
    private View  hint = null;
	private AdapterListener listener = null;

    public ActionSelAdapter(Context context,List<DevItem> list,View hint) {
        this.context = context;
		this.hint = hint;
        setList(list);
    }

	public void setList(List<DevItem> list) {
		this.lists = list;

		if(hint != null){
			if(lists.isEmpty()){
				hint.setVisibility(View.VISIBLE);
			}else{
				hint.setVisibility(View.GONE);
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if(lists != null) return lists.size();
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		DevItem item = lists.get(position);
		// The view type is the endpoint count minus one: 1 endpoint gives 0 and 2 give 1, while
		// any other count, such as 0 or 3, falls back to 0.
		int type = item.getEndLenth() - 1;

		if(type < 0 || type >= VIEW_TYPE_COUNT) type = 0;
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public DevItem getItem(int position) {
		if(position < 0 || position >= lists.size()) return null;
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewBean viewBean;

		final DevItem item = lists.get(position);

		final View.OnClickListener actionClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(listener != null) listener.onClickPos(view.getId(),position);
			}
		};

		// Button ids in layout order; the single layout uses the first three and the double layout
		// all six.
		int[] res = {R.id.open,R.id.close,R.id.swicth,R.id.open_r,R.id.close_r,R.id.swicth_r};

		if (convertView == null) {
			viewBean = new ViewBean();

			int typeView = getItemViewType(position);
			int endLen =0;
			// endLen matches the number of buttons in the inflated layout, and a recycled view
			// always has the same view type, so its stored buttons fit the row.
			switch (typeView){
				case VIEW_TYPE_SIGNLE_SWITCH:
					convertView = LayoutInflater.from(context).inflate(
							R.layout.item_action_single_switch, parent, false);
					endLen = 3;
					break;

				case VIEW_TYPE_DOUBLE_SWITCH:
					convertView = LayoutInflater.from(context).inflate(
							R.layout.item_action_double_switch, parent, false);
					endLen = 6;
					break;
			}

			viewBean.devNameText = convertView.findViewById(
					R.id.devNameText);

			viewBean.devView = convertView.findViewById(R.id.devView);
			viewBean.actions = new TextView[endLen];
			for(int i= 0; i<viewBean.actions.length; i++) {
				viewBean.actions[i] = convertView.findViewById(res[i]);
			}

			convertView.setTag(viewBean);
		} else {
			viewBean = (ViewBean) convertView.getTag();
		}

		// Set on every bind because a recycled row may now stand for a different position.
		for (TextView v : viewBean.actions) {
			v.setOnClickListener(actionClick);
		}

		viewBean.devNameText.setText(item.getName());
		viewBean.devView.setImageLevel(item.getType());

		return convertView;
	}

	public final class ViewBean {
		TextView devNameText;
		ImageView devView;
		TextView[] actions;

	}

	public void setListener(AdapterListener listener) {
		this.listener = listener;
	}
}
