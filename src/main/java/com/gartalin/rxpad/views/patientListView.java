/*
 * Lists patients with name, facility code, phone and city/state, optionally as a checklist backed
 * by a caller-supplied boolean array. DisplayList binds the list and mode and installs a fresh
 * adapter. A tap either toggles the row and reports it to an optional callback or, when not
 * selectable, opens the patient dialog. In selectable mode a long press opens the dialog instead.
 * SetSelected swaps in a new selection array and rebuilds the rows, and GetSelected returns the
 * checked patients in list order.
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
import com.gartalin.rxpad.objects.dialogs;
import com.gartalin.rxpad.objects.patientObject;

import java.util.ArrayList;
import java.util.List;

public class patientListView extends ListView {
    private List<patientObject> patients;
    private LayoutInflater inflater;
    private ListView list;
    private ScriptAdapter adapter;
    private boolean Selectable = false;
    /**
     * Same length as patients when set by DisplayList. It is held by reference, so the caller sees
     * every toggle.
     */
    private boolean selected[];
    private ListViewItemCheckedCallback CheckedCallback;

    public patientListView(Context context) {
        super(context);
        startView();
    }

    public patientListView(Context context, AttributeSet attrs) {
        super(context, attrs);
         startView();
    }

    public patientListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startView();
    }

    private void startView() {
        inflater = (LayoutInflater)getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        list = this;
    }
    public void DisplayList(List<patientObject> list, boolean[] selected, boolean selectable, ListViewItemCheckedCallback cb) {
        CheckedCallback = cb;
        DisplayList(list,selected, selectable);
    }
    public void DisplayList(List<patientObject> list, boolean[] selected, boolean selectable) {
        // The selection array must match the patient list one to one. A mismatch throws before any
        // state is changed.
        if (list.size() != selected.length)
            throw new IllegalArgumentException("Script Size != selected length");
        patients = list;
        this.Selectable = selectable;
        this.selected = selected;
        // The long-press listener is attached only in selectable mode. Once attached it stays, and
        // its own check of Selectable keeps it inert if a later call turns that mode off.
        if (selectable) {
            this.setOnItemLongClickListener(holdListener);
        }
        this.setOnItemClickListener(clickListener);
        adapter = new ScriptAdapter();
        this.list.setAdapter(adapter);
    }
    /**
     * Replaces the array without the length check that DisplayList makes, then rebuilds the
     * adapter so every row redraws from the new array.
     */
    public void SetSelected(boolean[] selected) {
            this.selected = selected;

            adapter = new ScriptAdapter();
            this.list.setAdapter(adapter);
    }
    private OnItemClickListener clickListener = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (Selectable) {
                // Toggles the stored state, then shows it on the row and reports the new value.
                selected[position] = !selected[position];
                CheckBox check = (CheckBox)v.findViewById(R.id.listitem_check);
                check.setChecked(selected[position]);
                if (CheckedCallback != null)
                    CheckedCallback.OnListItemChecked(position, check.isChecked());
            }
            else
                dialogs.RunPatientDialog(null, patients.get(position));
        }
    };
    private OnItemLongClickListener holdListener = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            if (Selectable)
                dialogs.RunPatientDialog(null, patients.get(position));
            // Consumed when selectable, so the same press does not also toggle the row.
            return Selectable;
        }
    };
    public void SetAsSelected(int position, boolean select) {
        // Positions outside the array are ignored. No redraw is triggered, so the checkbox changes
        // on the next bind.
        if (position >=0 && position < selected.length)
            selected[position] = select;

    }
    public List<patientObject> GetSelected() {
        List<patientObject> pat = new ArrayList<patientObject>();
        // For example, with three patients and selected {false, true, true}, returns the second
        // and third patients.
        for (int i=0; i< selected.length; i++) {
            if (selected[i])
                pat.add(patients.get(i));
        }
        return pat;
    }
    /**
     * Holds one row's child views in the row's tag so recycled rows need no lookups.
     */
    static class ViewHolder {
        TextView name;
        TextView ltcf;
        TextView phone;
        TextView address;
        CheckBox chkBox;
    }

    private class ScriptAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return patients.size();
        }

        @Override
        public Object getItem(int i) {
            return patients.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_patientrow,null);

                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.listitem_patient);
                holder.ltcf = (TextView)convertView.findViewById(R.id.listitem_ltcf);
                holder.phone = (TextView)convertView.findViewById(R.id.listitem_patphone);
                holder.address = (TextView)convertView.findViewById(R.id.listitem_pataddress);
                holder.chkBox = (CheckBox)convertView.findViewById(R.id.listitem_check);
                // Checkbox taps are disabled so the whole row delivers the click to the list's
                // listener. The checkbox is hidden when not selectable.
                holder.chkBox.setClickable(false);
                if (!Selectable)
                    holder.chkBox.setVisibility(GONE);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            patientObject po = patients.get(position);
            holder.name.setText(po.Name);
            // Marks patients who need HIPAA consent. A patient named X shows as X* when no
            // signature id is stored (HSIG_ID 0 or less), and as X** when one is, e.g. HSIG_ID 7.
            if (po.HipaaRequired) {
                if (po.HSIG_ID <= 0) //no sig
                    holder.name.append("*");
                else
                    holder.name.append("**");
            }
            holder.ltcf.setText(po.LTCFCode);
            holder.phone.setText(po.NicePhone());
            holder.address.setText(po.City + ", " + po.State);
            // Set from the array on every bind so recycled rows show their own state. The tag
            // records the row's position.
            if (Selectable) {
                holder.chkBox.setChecked(selected[position]);
                holder.chkBox.setTag(position);
            }
            return convertView;
        }


    }
}
