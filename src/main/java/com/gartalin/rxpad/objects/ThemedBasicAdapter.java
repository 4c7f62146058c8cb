/*
 * Feeds a list of strings to a list view, one generic_listview_item row per string, with the text
 * placed in the row's R.id.text view. Item IDs are simply the positions.
 */
package com.gartalin.rxpad.objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gartalin.rxpad.R;

import java.util.ArrayList;
import java.util.List;

public class ThemedBasicAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> data;

    public ThemedBasicAdapter(final Context context, final String[] data) {
        this.context = context;
        // The array form copies into a new list, so later changes to the array don't show. The
        // List form keeps the caller's list, so changes to that list do show.
        this.data = new ArrayList<String>();
        for (String s : data)
            this.data.add(s);
    }

    public ThemedBasicAdapter(final Context context, final List<String> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows are inflated only when no recycled view is offered, and without a parent.
            rowView = inflater.inflate(R.layout.generic_listview_item, null);
        }

        // An out-of-range position returns the row with its text left as it was.
        if (data.size() != 0 && position >= 0 && position < data.size()) {
            TextView text = (TextView) rowView.findViewById(R.id.text);
            text.setText(data.get(position));
        }

        return rowView;
    }

}
