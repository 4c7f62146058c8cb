/*
 * Shows a list of scriptObject rows and, in selectable mode, keeps a boolean array parallel to
 * that list that records which rows are checked. DisplayList stores the list, the array and the
 * mode, wires the tap and long-press listeners and installs a fresh adapter. Taps then toggle
 * array entries and report them to the optional callback, and GetSelected reads the array back.
 * Outside selectable mode a tap opens the run dialog for the tapped script instead.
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
import com.gartalin.rxpad.objects.scriptObject;

import java.util.ArrayList;
import java.util.List;

public class scriptListView extends ListView {
	
	private List<scriptObject> scripts;
	/**
	 * Entry i is the checked state of row i; the caller's array reference is kept, so toggles here
	 * are visible to the caller.
	 */
	private boolean[] selected;
	private boolean Selectable = false;
	private ListView list;
	private ScriptAdapter adapter;
	private LayoutInflater inflater;
	private ListViewItemCheckedCallback CheckedCallback;
	
	public scriptListView(Context context)
	{
		super(context);
		startView();
	}
	public scriptListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		startView();
	}
	public scriptListView(Context context, AttributeSet attrs, int defStyle)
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
	 * Sets the callback before delegating, because the three-argument form leaves any earlier
	 * callback in place.
	 */
	public void DisplayList(List<scriptObject> scripts,boolean[] selected,boolean selectable, ListViewItemCheckedCallback listener)
	{
		CheckedCallback = listener;
		DisplayList(scripts,selected,selectable);
	}
	
	public void DisplayList(List<scriptObject> scripts,boolean[] selected,boolean selectable)
	{
		// Rejects a mismatch before any field changes; for example three scripts with a boolean[2]
		// throws and the previous list stays shown.
		if (scripts.size() != selected.length){ throw new IllegalArgumentException("Script Size != selected length"); }
		this.scripts = scripts;
		
		Selectable = selectable;
		this.selected = selected;
		
		this.setOnItemClickListener(clickListener);
		this.setOnItemLongClickListener(holdListener);
		
		// A new adapter on each call makes the list rebuild its rows from the new data and mode.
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
				// arg2 is the row position, which indexes both scripts and selected; the tapped
				// row's checkbox is set directly so the change shows without rebinding the list.
				selected[arg2] = !selected[arg2];
				
				CheckBox cb = (CheckBox)view.findViewById(R.id.listitem_check);
				cb.setChecked(selected[arg2]);
				
				if (CheckedCallback != null){ CheckedCallback.OnListItemChecked(arg2,cb.isChecked()); }
			}
			else
			{
				dialogs.RunScriptDialog(null,scripts.get(arg2));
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
				dialogs.RunScriptDialog(null,scripts.get(index));
			}
			// When selectable the long press is consumed, so the same gesture does not also toggle
			// the row.
			return Selectable;
		}
	};
	
	/**
	 * Only writes the array, and a visible row shows the new state when the adapter next binds it;
	 * out-of-range indexes are ignored.
	 */
	public void SetAsSelected(int index, boolean value)
	{
		if (index >= 0 && index < selected.length){ selected[index] = value; }
	}
	
	private class ScriptAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return scripts.size();
		}

		@Override
		public Object getItem(int position) {
			return scripts.get(position);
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
				convertView = inflater.inflate(R.layout.view_scriptrow, null);
				holder = new ViewHolder();
				holder.scriptnum = (TextView)convertView.findViewById(R.id.listitem_scriptnum);
				holder.fillnum = (TextView)convertView.findViewById(R.id.listitem_fillnum);
				holder.amount = (TextView)convertView.findViewById(R.id.listitem_amount);
				holder.drug = (TextView)convertView.findViewById(R.id.listitem_drug);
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

			// Every text field is rewritten, empty values included, so a recycled row shows
			// nothing from its previous item.
			scriptObject sr = scripts.get(position);
			holder.scriptnum.setText("Rx " + sr.FriendlyNum());
			// A trailing * marks scripts with IDRequired set.
			if (sr.IDRequired)
			{
				holder.scriptnum.append("*");
			}
			holder.fillnum.setText(sr.FillNum());
			if (sr.Amount.length() > 0)
			{
				holder.amount.setText(sr.FriendlyAmount());
			}
			else
			{
				holder.amount.setText("");
			}
			if (sr.Drug.length() > 0)
			{
				holder.drug.setText(sr.Drug);
			}
			else
			{
				holder.drug.setText("");
			}
			
			if (Selectable)
			{
				holder.chkBox.setChecked(selected[position]);
				holder.chkBox.setTag(position);
			}
			
			return convertView;
		}
	}
	public List<scriptObject> GetSelected()
	{
		List<scriptObject> toCount = new ArrayList<scriptObject>();
		// Collects in list order; for example selected {true,false,true} returns scripts 0 and 2.
		for(int x = 0; x < selected.length; x++){ if (selected[x]){ toCount.add(scripts.get(x)); } }
		return toCount;
	}
	static class ViewHolder
	{
		TextView scriptnum;
		TextView fillnum;
		TextView amount;
		TextView drug;
		CheckBox chkBox;
	}
}
