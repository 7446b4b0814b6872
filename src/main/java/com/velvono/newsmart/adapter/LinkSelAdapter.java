/*
 * Lists DevItem sensors for selection, each row showing the device name, a type-based icon and up
 * to three action buttons whose labels depend on the device type. Any button press sends that
 * button's view id and the row position to the AdapterListener, so the caller tells the buttons
 * apart by id. setList swaps in a new list, shows the optional hint view only while that list is
 * empty, and redraws; the constructor runs it as well.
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

/**
 * sensor List
 */
public class LinkSelAdapter extends BaseAdapter {

    private Context context;
    private List<DevItem> lists;

    /**
     * Optional empty-list hint; when it is set, every list given to setList or the constructor
     * must be non-null because isEmpty is called on it.
     */
    private View hint = null;
    private AdapterListener listener = null;

    public LinkSelAdapter(Context context, List<DevItem> devs, View hint) {
        super();
        this.context = context;
        this.hint = hint;
        setList(devs);
    }

    /**
     * Stores the given list itself and does not copy it.
     */
    public void setList(List<DevItem> devs) {
        this.lists = devs;
        if (null != this.hint) {
            if (this.lists.isEmpty())
                this.hint.setVisibility(View.VISIBLE);
            else
                this.hint.setVisibility(View.GONE);
        }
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
    public DevItem getItem(int position) {
        // Positions outside the list give null instead of throwing.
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
                    R.layout.item_sensor_sel, parent, false);
            viewBean.devNameText = (TextView) convertView
                    .findViewById(R.id.devNameText);
            viewBean.devView = (ImageView) convertView
                    .findViewById(R.id.devView);
            viewBean.btn1 = (TextView) convertView.findViewById(R.id.btn1);
            viewBean.btn2 = (TextView) convertView.findViewById(R.id.btn2);
            viewBean.btn3 = (TextView) convertView.findViewById(R.id.btn3);

            convertView.setTag(viewBean);
        } else {
            viewBean = (ViewBean) convertView.getTag();
        }

        // The type read here drives both the icon level and which buttons appear.
        final DevItem dev = lists.get(position);
        int type = dev.getType();

        viewBean.devNameText.setText(dev.getName());
        viewBean.devView.setImageLevel(type);

        // One listener per row is shared by all three buttons; view.getId() yields R.id.btn1, btn2
        // or btn3, which tells the caller which action was chosen.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Qualified with the outer class because the local variable of the same name
                // shadows the field.
                if (null != LinkSelAdapter.this.listener)
                    LinkSelAdapter.this.listener.onClickPos(view.getId(), position);
            }
        };

        // Every branch sets all three buttons' visibility so that a recycled row never keeps
        // buttons from a previous type. The labels match the state text LinkAdapter shows for the
        // same type; for example, type 3 uses state1, state2 and state9, the strings LinkAdapter
        // uses for endpoints 1, 2 and 3.
        switch (type) {
            case 12:
                viewBean.btn1.setText(R.string.open);
                viewBean.btn1.setVisibility(View.VISIBLE);

                viewBean.btn2.setVisibility(View.GONE);
                viewBean.btn3.setVisibility(View.GONE);
                break;
            case 7:
                viewBean.btn1.setText(R.string.state3);
                viewBean.btn1.setVisibility(View.VISIBLE);

                viewBean.btn2.setVisibility(View.GONE);
                viewBean.btn3.setVisibility(View.GONE);
                break;
            case 5:
                viewBean.btn1.setText(R.string.state4);
                viewBean.btn1.setVisibility(View.VISIBLE);
                viewBean.btn2.setText(R.string.state5);
                viewBean.btn2.setVisibility(View.VISIBLE);

                viewBean.btn3.setVisibility(View.GONE);
                break;
            case 3:
                viewBean.btn1.setText(R.string.state1);
                viewBean.btn1.setVisibility(View.VISIBLE);
                viewBean.btn2.setText(R.string.state2);
                viewBean.btn2.setVisibility(View.VISIBLE);
                viewBean.btn3.setText(R.string.state9);
                viewBean.btn3.setVisibility(View.VISIBLE);
                break;
            case 4:
                viewBean.btn1.setText(R.string.state3);
                viewBean.btn1.setVisibility(View.VISIBLE);
                viewBean.btn2.setText(R.string.state7);
                viewBean.btn2.setVisibility(View.VISIBLE);
                viewBean.btn3.setText(R.string.state8);
                viewBean.btn3.setVisibility(View.VISIBLE);
                break;
            case 8:
                viewBean.btn1.setText(R.string.state6);
                viewBean.btn1.setVisibility(View.VISIBLE);
                viewBean.btn2.setVisibility(View.GONE);
                viewBean.btn3.setVisibility(View.GONE);
                break;
            // Types with no actions hide every button, leaving only the name and icon.
            default:
                viewBean.btn1.setVisibility(View.GONE);
                viewBean.btn2.setVisibility(View.GONE);
                viewBean.btn3.setVisibility(View.GONE);
                break;
        }

        // Listeners are attached even to hidden buttons; a GONE view receives no clicks, so only
        // visible buttons can fire.
        viewBean.btn1.setOnClickListener(listener);
        viewBean.btn2.setOnClickListener(listener);
        viewBean.btn3.setOnClickListener(listener);

        return convertView;
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    public final class ViewBean {
        TextView devNameText;
        ImageView devView;
        TextView btn1;
        TextView btn2;
        TextView btn3;
    }

}
