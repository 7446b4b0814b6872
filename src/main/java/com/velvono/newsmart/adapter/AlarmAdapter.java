/*
 * Pages alarm records into a pull-to-refresh list, with an empty-state row when there are none and
 * a footer row once paging ends. refresh and loadMore request a page from GetAlarmMsgs by end
 * time: 0 for the newest page, otherwise the time of the last alarm shown. Pages are handed to
 * addList, which replaces or extends the list depending on that end time. clear resets all paging
 * state, so the next autoRefresh loads from the start again. Tapping an alarm opens
 * AlarmImgActivity with the whole list and the tapped position.
 */
package com.velvono.newsmart.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;
import com.velvono.newsmart.R;
import com.velvono.newsmart.activity.AlarmImgActivity;
import com.velvono.newsmart.data.AlarmInfo;
import com.velvono.newsmart.utils.GetAlarmMsgs;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.utils.ResUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlarmAdapter extends BaseAdapter implements BaseRefreshListener {

    private final int VIEW_TYPE_COUNT = 3;
    private final int VIEW_TYPE_EMPTY = 0;
    private final int VIEW_TYPE_CONTENT = 1;
    private final int VIEW_TYPE_NOMORE = 2;

	private Context context;
	private PullToRefreshLayout pullView = null;
	private GetAlarmMsgs alarm = null;

    private List<AlarmInfo> lists = new ArrayList<>();
	/**
	 * True when the last page was full; it enables load more and removes the footer row.
	 */
	private boolean hasMore = false;
	/**
	 * 0 makes the next addList start a new list; any other value makes it append.
	 */
	private long endTime = 0;
	/**
	 * Lets autoRefresh fire only once until clear sets it again.
	 */
	private boolean auto = true;

	public AlarmAdapter(Context context,PullToRefreshLayout pullView, GetAlarmMsgs alarm) {
        this.context = context;
		this.pullView = pullView;
		this.alarm = alarm;
		// Load more starts disabled because no page has arrived yet.
		pullView.setCanLoadMore(hasMore);
		pullView.setRefreshListener(this);
	}

	public void setAlarm(GetAlarmMsgs alarm) {
		this.alarm = alarm;
	}

    public void autoRefresh(){
    	Logcat.v("autoRefresh=>"+auto);
        if (auto) {
            pullView.autoRefresh();
            auto = false;
        }
    }

	public void addList(List<AlarmInfo> it) {
    	// Both indicators are stopped before the null check, so a null result still ends the
    	// refresh or load-more animation.
    	pullView.finishRefresh();
		pullView.finishLoadMore();

		if (it == null) return;
		Logcat.i("addList size==>" + it.size());

		if (endTime == 0) lists = new ArrayList<>();
		lists.addAll(it);

		// A page of 5 or more alarms is taken to mean more may follow: 5 enables load more, while
		// 4 disables it and brings the footer row back.
		hasMore = it.size() >= 5;
		pullView.setCanLoadMore(hasMore);

		Logcat.w("after addList size=" + lists.size() + " hasMore=" + hasMore);
		notifyDataSetChanged();
	}

	/**
	 * Returns to the state after construction, with auto set again so the next autoRefresh pulls
	 * afresh.
	 */
	public void clear() {
        Logcat.e("AlarmAdapter clear");

		alarm.clearHdr();

        pullView.finishLoadMore();
        pullView.finishRefresh();

		lists = new ArrayList<>();
		hasMore = false;
		endTime = 0;
		auto = true;

		pullView.setCanLoadMore(hasMore);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// One extra row for the empty state when there are no alarms, or for the footer when no
		// more pages exist: 3 alarms with hasMore false give 4 rows, position 3 being the footer.
		if (lists.size() == 0) return 1;
		if (!hasMore) return lists.size() + 1;
		return lists.size();
	}

	@Override
	public int getItemViewType(int position) {
		if (lists.size() == 0)
			return VIEW_TYPE_EMPTY;

		// Reached only when hasMore is false, since getCount counts the position equal to size
		// only then.
		if (position == lists.size())
			return VIEW_TYPE_NOMORE;

		return VIEW_TYPE_CONTENT;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public AlarmInfo getItem(int position) {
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

        int type = getItemViewType(position);

        if (convertView == null) {
            viewBean = new ViewBean();

            switch (type) {
            case VIEW_TYPE_EMPTY:
                convertView = LayoutInflater.from(context).inflate(R.layout.item_empty, parent, false);

                viewBean.txt = convertView.findViewById(R.id.txt_empty);
                break;

            case VIEW_TYPE_CONTENT:

                convertView = LayoutInflater.from(context).inflate(R.layout.item_alarm, parent, false);

                viewBean.ico = convertView.findViewById(R.id.ico);
                viewBean.txt = convertView.findViewById(R.id.txt);
                break;

            case VIEW_TYPE_NOMORE:
                convertView = LayoutInflater.from(context).inflate(R.layout.item_nomore, parent, false);
                break;

            }

            // The footer's holder has no views, but it is still tagged so a recycled view always
            // carries a holder.
            convertView.setTag(viewBean);
        } else {
            viewBean = (ViewBean) convertView.getTag();
        }

        switch (type) {
        case VIEW_TYPE_EMPTY:
            viewBean.txt.setText(R.string.no_alarm);
            break;

        case VIEW_TYPE_CONTENT:
            final AlarmInfo info = lists.get(position);

            Bitmap bmp = info.getBmp(context);
            if (bmp == null) {
                // Alarms without their own bitmap show the default alarm image.
                bmp = ResUtil.defAlarm;
            }

            viewBean.ico.setImageBitmap(bmp);

            viewBean.txt.setText(info.getDescription());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logcat.v("click alarm=>" + info);
                    // lists is always an ArrayList, so the cast to Serializable holds, and the
                    // image screen gets every loaded alarm along with the tapped position.
                    context.startActivity(new Intent(context, AlarmImgActivity.class)
                            .putExtra("alarms", (Serializable) lists)
                            .putExtra("pos", position));
                }
            });
            break;

        }

		return convertView;
	}

	@Override
	public void refresh() {
    	// Asks for the newest page; endTime 0 also makes addList replace the list.
    	endTime = 0;
		Logcat.v("refresh==>endTime=" + endTime);
    	alarm.startGetMsg(endTime);
	}

    @Override
    public void loadMore() {
    	// Continues from the time of the last alarm shown; with an empty list this is the same
    	// request as a refresh.
    	if (lists.size() > 0)
    		endTime = lists.get(lists.size() - 1).getTime();
    	else
    		endTime = 0;
		Logcat.v("loadMore==>endTime=" + endTime);
        alarm.startGetMsg(endTime);
    }

	public final class ViewBean {
		ImageView ico;
		TextView txt;
	}

}
