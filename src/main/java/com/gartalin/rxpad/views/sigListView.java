/*
 * Shows a list of signatureObject rows, each with date and time, relation, pickup id and pickup
 * name, plus an optional checked-state array parallel to the list. DisplayList stores data, mode
 * and callback and installs a new adapter. In selectable mode taps toggle entries and notify the
 * optional callback, while a long press opens the signature dialog; outside selectable mode a tap
 * opens that dialog. GetSelected returns the checked signatures in list order.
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
import com.gartalin.rxpad.objects.signatureObject;

import java.util.ArrayList;
import java.util.List;

public class sigListView extends ListView {
	
	private List<signatureObject> signatures;
	/**
	 * May be null; entry i is the checked state of row i and is shared with the caller's array.
	 */
	private boolean[] selected;
	private boolean Selectable = false;
	private ListView list;
	private ScriptAdapter adapter;
	private LayoutInflater inflater;
	private ListViewItemCheckedCallback CheckedCallback;
	
	public sigListView(Context context)
	{
		super(context);
		startView();
	}
	public sigListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		startView();
	}
	public sigListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		startView();
	}
	private void startView()
	{
		inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		list = this;
	}
	
	/**
	 * Sets the callback first, because the three-argument form leaves any earlier callback in
	 * place.
	 */
	public void DisplayList(List<signatureObject> signatures,boolean[] selected,boolean selectable, ListViewItemCheckedCallback listener)
	{
		CheckedCallback = listener;
		DisplayList(signatures,selected,selectable);
	}
	
	public void DisplayList(List<signatureObject> signatures,boolean[] selected,boolean selectable)
	{
		// A null selected array passes this check; otherwise its length must equal the list size,
		// so two signatures with a boolean[3] throws before any field changes.
		if (selected != null && signatures.size() != selected.length){ throw new IllegalArgumentException("Script Size != selected length"); }
		this.signatures = signatures;

		Selectable = selectable;
		this.selected = selected;
		
		this.setOnItemClickListener(clickListener);
		this.setOnItemLongClickListener(holdListener);
		
		// A new adapter makes the list rebuild every row from the new data and mode.
		adapter = new ScriptAdapter();
		list.setAdapter(adapter);
	}
	
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int arg2,long arg3)
		{
			if (Selectable)
			{
				// arg2 indexes both signatures and selected; the checkbox in the tapped row view
				// is updated directly so no rebind is needed.
				selected[arg2] = !selected[arg2];
				
				CheckBox cb = (CheckBox)view.findViewById(R.id.listitem_check);
				cb.setChecked(selected[arg2]);
				
				if (CheckedCallback != null){ CheckedCallback.OnListItemChecked(arg2,cb.isChecked()); }
			}
			else
			{
				dialogs.RunSigDialog(null,signatures.get(arg2));
			}
		}
	};
	private AdapterView.OnItemLongClickListener holdListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View view, int index, long id)
		{
			if (Selectable)
			{
				dialogs.RunSigDialog(null,signatures.get(index));
			}
			// The long press is consumed in both modes, so the same gesture never also fires the
			// tap listener.
			return true;
		}
	};
	
	public void SetAsSelected(int index, boolean value)
	{
		// Only updates the array; out-of-range indexes do nothing, and a visible row shows the
		// change at its next bind.
		if (index >= 0 && index < selected.length){ selected[index] = value; }
	}
	
	private class ScriptAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return signatures.size();
		}

		@Override
		public Object getItem(int position) {
			return signatures.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they change when the list is replaced.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.view_sigrow, null);
				holder = new ViewHolder();
				holder.date = (TextView)convertView.findViewById(R.id.listitem_date);
				holder.relation = (TextView)convertView.findViewById(R.id.listitem_relation);
				holder.id = (TextView)convertView.findViewById(R.id.listitem_pickupid);
				holder.name = (TextView)convertView.findViewById(R.id.listitem_pickupname);
				holder.chkBox = (CheckBox)convertView.findViewById(R.id.listitem_check);
				// Not clickable, so taps reach the row listener, which owns the toggle.
				holder.chkBox.setClickable(false);
				// Visibility is set only when a row is inflated, not when a recycled row is
				// rebound.
				if (!Selectable){ holder.chkBox.setVisibility(View.GONE); }
				
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			signatureObject sig = signatures.get(position);
			// Date and time are formatted separately by dateObject and joined with one space.
			holder.date.setText(dateObject.NiceDate(sig.Date) + " " + dateObject.NiceTime(sig.Time));
			holder.relation.setText(sig.RelationToPat);
			// The id gets a leading #, so 42 is shown as #42.
			holder.id.setText("#" + String.valueOf(sig.ID));
			holder.name.setText(sig.PickupName);
			
			if (Selectable)
			{
				holder.chkBox.setChecked(selected[position]);
				holder.chkBox.setTag(position);
			}
			
			return convertView;
		}
	}
	public List<signatureObject> GetSelected()
	{
		List<signatureObject> toCount = new ArrayList<signatureObject>();
		// selected is null until a display gives an array, so an empty list is returned then.
		if (selected == null){ return toCount; }
		
		// Each true entry maps to the signature at the same index, keeping list order.
		for(int i = 0; i < selected.length; i++)
		{ 
			if (selected[i])
			{ 
				toCount.add(signatures.get(i));
			} 
		}
		return toCount;
	}
	static class ViewHolder
	{
		TextView date;
		TextView relation;
		TextView id;
		TextView name;
		CheckBox chkBox;
	}
}
