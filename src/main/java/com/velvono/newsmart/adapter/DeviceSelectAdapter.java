/*
 * Shows the names from the devices string array with one icon per entry, padding the count to an
 * even number with one blank cell. Positions map straight to array indexes, and the icon level is
 * the index plus two.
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

public class DeviceSelectAdapter extends BaseAdapter {

    private String[] names;
    private Context context;

    public DeviceSelectAdapter(Context context) {
        this.context = context;
        names = context.getResources().getStringArray(R.array.devices_array);
    }

    @Override
    public int getCount() {
        // An odd count gets one extra row so that entries come in pairs: for 5 names, getCount
        // returns 6 and position 5 is the blank.
        if (names != null)
            return (names.length % 2 == 1) ? names.length + 1 : names.length;
        else
            return 0;
    }

    @Override
    public String getItem(int position) {
        // Returns null for the padding position.
        if (position >= 0 && position < names.length) {
            return names[position];
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewBean bean;
        if (convertView == null) {
            bean = new ViewBean();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_device_select, parent, false);
            bean.devNameText = (TextView) convertView.findViewById(R.id.name);
            bean.devView = (ImageView) convertView.findViewById(R.id.img);
            convertView.setTag(bean);
        } else {
            bean = (ViewBean) convertView.getTag();
        }

        if (position >= 0 && position < names.length) {
            bean.devView.setVisibility(View.VISIBLE);
            // The icon level is offset by 2, so position 0 shows level 2 and position 3 shows
            // level 5.
            bean.devView.setImageLevel(position + 2);
            bean.devNameText.setText(names[position]);
        } else {
            // The padding cell hides the icon but keeps its space, and it clears any text left by
            // a recycled view.
            bean.devView.setVisibility(View.INVISIBLE);
            bean.devNameText.setText("");
        }

        return convertView;
    }

    public final class ViewBean {
        ImageView devView;
        TextView devNameText;
    }
}
