/*
 * Shows HIPAA signature records as rows of date, time and patient name, taking the records and
 * their patients as two lists matched by position. DisplayList binds the data and listeners and
 * installs a fresh adapter. In selectable mode, a tap toggles the row in the caller's boolean
 * array and reports it to an optional callback, while a long press opens the record's dialog.
 * Otherwise, a tap opens the dialog. GetSelected reads the same array back.
 */
package com.gartalin.rxpad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.objects.dateObject;
import com.gartalin.rxpad.objects.dialogs;
import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.patientObject;

import java.util.ArrayList;
import java.util.List;

public class hipaaListView extends ListView {
    /**
     * Parallel to pats and selected: index i in each refers to the same row.
     */
    private List<hipaaObject> hipaas;
    private List<patientObject> pats;
    private LayoutInflater inflater;
    private ListView list;
    private ScriptAdapter adapter;
    private boolean Selectable = false;
    /**
     * The caller's array, held by reference, so toggles made here are visible to the caller and
     * changes made by the caller are visible here.
     */
    private boolean[] selected;
    /**
     * Optional. Only the five-argument DisplayList sets it, and later calls to the four-argument
     * one keep it.
     */
    private ListViewItemCheckedCallback CheckedCallback;
    public hipaaListView(Context context) {
        super(context);
        startView();
    }

    public hipaaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startView();
    }

    public hipaaListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startView();
    }

    private void startView() {
        inflater = (LayoutInflater)getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // A self-reference, used when installing the adapter.
        list = this;
    }
    public void DisplayList(List<hipaaObject> list, List<patientObject> pats, boolean[] selected, boolean selectable, ListViewItemCheckedCallback cb) {
        CheckedCallback = cb;
        DisplayList(list,pats,selected, selectable);
    }
    public void DisplayList(List<hipaaObject> list, List<patientObject> pats, boolean[] selected, boolean selectable) {
        // Only the HIPAA list length is checked. pats must also have an entry at every position,
        // since getView reads it by the same index.
        if (list.size() != selected.length)
            throw new IllegalArgumentException("hipaas Size != selected length");
        hipaas = list;
        this.pats = pats;
        this.Selectable = selectable;
        this.selected = selected;
        this.setOnItemClickListener(clickListener);
        this.setOnItemLongClickListener(holdListener);

        // A new adapter on each call makes the ListView rebuild every row with the new data and
        // mode.
        adapter = new ScriptAdapter();
        this.list.setAdapter(adapter);
    }
    public List<hipaaObject> GetSelected() {
        List<hipaaObject> sel = new ArrayList<hipaaObject>();
        // For example, selected {true, false, true} returns the first and third records in list
        // order.
        for (int i=0; i< selected.length; i++) {
            if (selected[i])
                sel.add(hipaas.get(i));
        }
        return sel;
    }
    public void SetAsSelected(int position, boolean select) {
        // Out-of-range positions are ignored. Only the array changes, so visible checkboxes update
        // when their rows are next bound.
        if (position >=0 && position < selected.length)
            selected[position] = select;
    }
    private OnItemClickListener clickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (Selectable) {
                // Flips the stored state first, then mirrors it on the row's checkbox and passes
                // the new value to the callback.
                selected[position] = !selected[position];
                CheckBox check = (CheckBox)v.findViewById(R.id.listitem_check);
                check.setChecked(selected[position]);
                if (CheckedCallback != null)
                    CheckedCallback.OnListItemChecked(position, check.isChecked());
            }
            else
                dialogs.RunHipaaDialog(null, hipaas.get(position));
        }
    };
    /**
     * The dialog opens on long press only in selectable mode, since a tap is used for toggling
     * there. The press is then consumed, so it does not also toggle the row.
     */
    private OnItemLongClickListener holdListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            if (Selectable)
                dialogs.RunHipaaDialog(null, hipaas.get(position));
            return Selectable;
        }
    };

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView date;
        TextView name;
        CheckBox chkBox;
    }

    private class ScriptAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return hipaas.size();
        }

        @Override
        public Object getItem(int i) {
            return hipaas.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A newly inflated row is set up once here. The checkbox is made non-clickable so taps
            // reach the list's item listener, and it is hidden when not selectable.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_hipaarow,null);

                holder = new ViewHolder();
                holder.date = (TextView)convertView.findViewById(R.id.listitem_date);
                holder.name = (TextView)convertView.findViewById(R.id.listitem_patname);
                holder.chkBox = (CheckBox)convertView.findViewById(R.id.listitem_check);
                holder.chkBox.setClickable(false);
                if (!Selectable)
                    holder.chkBox.setVisibility(GONE);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            // pats is indexed by the same position as hipaas.
            hipaaObject ho = hipaas.get(position);
            patientObject pat = pats.get(position);

            holder.date.setText(dateObject.NiceDate(ho.Date) + " " + dateObject.NiceTime(ho.Time));
            holder.name.setText(pat.Name);
            // Recycled rows are set from the array on every bind, so they never show another row's
            // state. The tag records the row's position.
            if (Selectable) {
                holder.chkBox.setChecked(selected[position]);
                holder.chkBox.setTag(position);
            }
            return convertView;
        }


    }
}
