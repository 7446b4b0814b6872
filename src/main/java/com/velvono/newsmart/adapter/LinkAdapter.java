/*
 * Feeds a list view with LinkItem rows, inflating item_link once per recycled view and caching its
 * children in a ViewBean stored as the view tag. For type-0 links, getView looks up the matching
 * device on the gateway and writes its name, type and room back into the LinkItem before choosing
 * a state label from the type and the state or endpoint. The delete button asks for confirmation
 * and then removes the item. The edit button asks for confirmation and then reports code 1 with
 * the row position to the listener given to setListener. The constructor keeps the caller's list
 * object, so add and remove change that same list.
 */
package com.velvono.newsmart.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvono.newsmart.R;
import com.velvono.newsmart.data.DevItem;
import com.velvono.newsmart.data.GateItem;
import com.velvono.newsmart.data.LinkItem;
import com.velvono.newsmart.utils.AdapterListener;
import com.velvono.newsmart.utils.Logcat;
import com.velvono.newsmart.view.HintDialog;

import java.util.List;

/**
 * mutual-linkage List
 */
public class LinkAdapter extends BaseAdapter {

    private Context context;
    private List<LinkItem> lists;
    /**
     * May be null; then every type-0 link shows the generic sensor name with type 1 and keeps its
     * current room.
     */
    private GateItem gate = null;

    /**
     * Receives only edit confirmations; while it is null, confirming an edit does nothing.
     */
    private AdapterListener listener = null;

    public LinkAdapter(Context context, List<LinkItem> lists, GateItem gate) {
        super();
        this.context = context;
        this.lists = lists;
        this.gate = gate;
    }

    /**
     * An index inside the list replaces the item there by removing it and inserting at the same
     * index; any other index appends. Example: with size 3, i=1 replaces the second item, while
     * i=-1 or i=5 becomes 3 and appends.
     */
    public void add(final LinkItem link, int i) {
        Logcat.i("add LinkItem i=" + i + " size=" + lists.size());
        if (i < 0 || i >= lists.size())
            i = lists.size();
        else {
            lists.remove(i);
        }
        lists.add(i, link);
        notifyDataSetChanged();
    }

    /**
     * Removes the first element equal to link; if none matches, the list is unchanged but the view
     * still redraws.
     */
    private void remove(LinkItem link) {
        lists.remove(link);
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
    public LinkItem getItem(int position) {
        // Positions outside the list give null instead of throwing.
        if (position < 0 || position >= lists.size())
            return null;
        return lists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it is not stable across add or remove.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewBean viewBean;
        if (convertView == null) {
            viewBean = new ViewBean();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_link, parent, false);
            viewBean.devNameText = (TextView) convertView
                    .findViewById(R.id.devNameText);
            viewBean.devView = (ImageView) convertView
                    .findViewById(R.id.devView);
            viewBean.state = (TextView) convertView.findViewById(R.id.txt_state);
            viewBean.room = (TextView) convertView
                    .findViewById(R.id.txt_room);
            viewBean.icoDelete = convertView.findViewById(R.id.delete);
            viewBean.icoEdit = convertView
                    .findViewById(R.id.lyt_edit);
            convertView.setTag(viewBean);
        } else {
            viewBean = (ViewBean) convertView.getTag();
        }

        // Getting the item first lets the type-0 lookup below change it before any field is read.
        final LinkItem link = lists.get(position);

        // type 0: sensor link, resolve name, type and room from the gateway device
        if (link.getType() == 0) {
            // Defaults used when there is no gateway or no device with this id; the room is then
            // left as it was.
            String name = context.getString(R.string.sensor);
            int type = 1;
            if (null != gate) {
                DevItem dev = gate.getDev(link.getDeviceId());
                if (null != dev) {
                    name = dev.getName();
                    type = dev.getType();
                    link.setRoom(dev.getRoom(context));
                }
            }
            // The resolved values are stored in the item, so later redraws skip the lookup unless
            // the device type is itself 0.
            link.setName(name);
            link.setType(type);
        }

        final int type = link.getType();

        viewBean.devNameText.setText(link.getName());
        String room = link.getRoom();
        // getRoom must not return null here; an empty room hides the room label entirely.
        viewBean.room.setVisibility(room.isEmpty() ? View.GONE : View.VISIBLE);
        viewBean.room.setText(room);
        // The type is used as the drawable level, so the icon follows the device type.
        viewBean.devView.setImageLevel(type);
        // Cleared first because a recycled view keeps its old label; types or states not matched
        // below show no text.
        viewBean.state.setText("");

        // Type 3 chooses its label by endpoint, types 4 and 5 by state, and types 7, 8 and 12 have
        // a fixed label.
        switch (type) {
            case 3:
                switch (link.getEndpoint()) {
                    case 1:
                        viewBean.state.setText(R.string.state1);
                        break;
                    case 2:
                        viewBean.state.setText(R.string.state2);
                        break;
                    case 3:
                        viewBean.state.setText(R.string.state9);
                        break;
                }
                break;
            case 4:
                switch (link.getState()) {
                    case 1:
                        viewBean.state.setText(R.string.state3);
                        break;
                    case 2:
                        viewBean.state.setText(R.string.state7);
                        break;
                    case 0:
                        viewBean.state.setText(R.string.state8);
                        break;
                }
                break;
            case 5:

                switch (link.getState()) {
                    case 1:
                        viewBean.state.setText(R.string.state4);
                        break;
                    case 0:
                        viewBean.state.setText(R.string.state5);
                        break;
                }
                break;
            case 7:
                viewBean.state.setText(R.string.state3);
                break;
            case 8:
                viewBean.state.setText(R.string.state6);
                break;
            case 12:
                viewBean.state.setText(R.string.open);
                break;
        }

        // A new listener is attached on every bind, so a recycled view always acts on the link it
        // currently shows.
        viewBean.icoDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HintDialog.showAsk(context, R.string.is_del_link, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        remove(link);
                    }
                }, null);
            }
        });

        viewBean.icoEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HintDialog.showAsk(context, R.string.is_fix_link, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // Passes the position captured when the row was bound, with code 1
                            // identifying an edit.
                            listener.onClickPos(1, position);
                        }
                    }
                }, null);
            }
        });

        return convertView;
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Holds the child views found once at inflation, so rebinding skips findViewById.
     */
    public final class ViewBean {
        TextView devNameText;
        ImageView devView;
        TextView room;
        View icoEdit;
        View icoDelete;
        TextView state;
    }

}
