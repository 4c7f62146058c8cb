/*
 * Shows a list of script records through an inner adapter and, in selectable mode, tracks which
 * rows are checked in a boolean array kept parallel to the list. DisplayList must run first: it
 * stores the list and array, attaches the click listeners and installs a new adapter. In
 * selectable mode a tap toggles the row and reports it to the optional callback, and a long press
 * opens the script dialog. Otherwise a tap opens the dialog. GetSelected and SetAsSelected read
 * and write the same array the caller passed in.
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
import com.gartalin.rxpad.objects.singleScriptObject;

import java.util.ArrayList;
import java.util.List;

public class singleScriptListView extends ListView 
{
    private ListView list;
	private ScriptAdapter adapter;
	
	private List<singleScriptObject> scripts;
	private boolean[] selected;
	
    private LayoutInflater inflater;
    
    private boolean Selectable = false;
    private boolean ShowSigBtn;
    private boolean showDateAdded = false;
    
    private ListViewItemCheckedCallback CheckedCallback;
    
    public singleScriptListView(Context context, AttributeSet attrs, int defStyle) 
    {
    	super(context, attrs, defStyle);
    	
    	this.startView();
    }
   	
	public singleScriptListView(Context context) 
	{		
		super(context);
		
		this.startView();
	}
	
	public singleScriptListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		this.startView();
	}
	
	private void startView()
	{
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
		list = this;
	}

	public void SetDisplayDateAdded(boolean value)
	{
		this.showDateAdded = value;
	}
	
	/**
	 * Stores the callback and then defers to the four-argument form; that form keeps any callback
	 * set earlier when it is called directly.
	 */
	public void DisplayList(List<singleScriptObject> scripts, boolean[] selected, boolean selectable, boolean showSigBtn, ListViewItemCheckedCallback callback)
	{
		this.CheckedCallback = callback;
		DisplayList(scripts, selected, selectable, showSigBtn);
	}
	
	public void DisplayList(List<singleScriptObject> scripts, boolean[] selected, boolean selectable, boolean showSigBtn)
	{
		// The array is indexed by list position, so the two must match in length.
		if (scripts.size() != selected.length)
			throw new IllegalArgumentException("Script Size != selected length");
			
		this.scripts = scripts;
		this.Selectable = selectable;
		this.ShowSigBtn = showSigBtn;
		
		this.selected = selected;

	    list.setOnItemClickListener(this.clickListener);
	    list.setOnItemLongClickListener(this.holdListener);
	    
		adapter = new ScriptAdapter();

	    list.setAdapter(this.adapter);
	}
	
	
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener()
	{
	    @Override
	    public void onItemClick(AdapterView<?> parent, View row, int position, long id) 
	    {
	    	if (Selectable)
	    	{
	    		// Flips the shared array entry and mirrors it onto the row's checkbox, whose own
	    		// clicks are turned off in getView.
	    		selected[position] = !selected[position];
	    		
                CheckBox chkBox = (CheckBox) row.findViewById(R.id.listitem_check);
                chkBox.setChecked(selected[position]);
                
                if (CheckedCallback != null)
                {
                	CheckedCallback.OnListItemChecked(position, chkBox.isChecked());
                }
	    	}
	    	else
	    		dialogs.RunSingleScriptDialog(null, scripts.get(position), ShowSigBtn, showDateAdded);
	    }
	};
	
	private AdapterView.OnItemLongClickListener holdListener = new AdapterView.OnItemLongClickListener()
	{
	    @Override
	    public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) 
	    {
	    	if (Selectable)
	    		dialogs.RunSingleScriptDialog(null, scripts.get(position), ShowSigBtn, showDateAdded);
	    	
	    	// Consumed when selectable, so the same press does not also toggle the row.
	    	return Selectable;
	    }
	};
    
	static class ViewHolder
	{
		TextView scriptnum;
		CheckBox chkBox;
		TextView amount;
		TextView patient;
		TextView ltcf;
		TextView drug;
		TextView other;
	}
 
	/**
	 * Returns an empty list before DisplayList has run; otherwise the checked scripts are returned
	 * in list order.
	 */
	public List<singleScriptObject> GetSelected()
	{
		List<singleScriptObject> selectedScripts = new ArrayList<singleScriptObject>();
		
		if (selected == null)
			return selectedScripts;
		
		for (int i = 0; i < selected.length; i++)
		{
			if (selected[i])
				selectedScripts.add(scripts.get(i));
		}
		
		return selectedScripts;
	}
	
	/**
	 * Out-of-range positions are ignored. Only the array changes, so a visible row shows the new
	 * state the next time getView binds it.
	 */
	public void SetAsSelected(int position, boolean value)
	{
		if (position >= 0 && position < selected.length)
			selected[position] = value;
	}
	
	private class ScriptAdapter extends BaseAdapter 
	{    
	    @Override
	    public int getCount() 
	    {
	        return scripts.size();
	    }
	
	    @Override
	    public Object getItem(int position) 
	    {            
	        return scripts.get(position);
	    }
	
	    @Override
	    public long getItemId(int position) 
	    {
	        return position;
	    }
	
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) 
	    {
	        ViewHolder holder;
	                
	        // A new row is inflated only when no recycled view is offered; the ViewHolder keeps
	        // its child lookups so recycled rows skip findViewById.
	        if (convertView == null) 
	        {
	            convertView = inflater.inflate(R.layout.view_singlescriptrow,null);
	            
	            holder = new ViewHolder();
	            holder.scriptnum = (TextView) convertView.findViewById(R.id.listitem_scriptnum);
	            holder.amount = (TextView) convertView.findViewById(R.id.listitem_amount);
	            holder.patient = (TextView) convertView.findViewById(R.id.listitem_patient);
	            holder.ltcf = (TextView) convertView.findViewById(R.id.listitem_ltcf);
	            holder.drug = (TextView) convertView.findViewById(R.id.listitem_drug);
	            holder.other = (TextView) convertView.findViewById(R.id.listitem_other);
                holder.chkBox = (CheckBox) convertView.findViewById(R.id.listitem_check);
                holder.chkBox.setClickable(false);
                
                // Checkbox visibility is decided only when the row is inflated.
                if (!Selectable)
                	holder.chkBox.setVisibility(View.GONE);
	                
	            convertView.setTag(holder);
	        }
	        else
	            holder = (ViewHolder) convertView.getTag();
	        
	        singleScriptObject script = scripts.get(position); 
	        
	        holder.scriptnum.setText("Rx ");
	        holder.scriptnum.append(script.Script.FullNum(true));
	        
	        holder.drug.setText("");
	        // Example: quantity 30 with drug "X" shows "30 X"; a quantity of 0 or less shows only
	        // "X".
	        if (script.Script.QuantityInt() > 0)
	        	holder.drug.append(script.Script.QuantityInt() + " " + script.Script.Drug);
	        else
	        	holder.drug.append(script.Script.Drug);

	        if (script.Script.Amount.length() > 0)
	        	holder.amount.setText(script.Script.FriendlyAmount());
	        else
	        	holder.amount.setText("");
	        
	        holder.patient.setText(script.Patient.Name);
	        
	        if (!script.Patient.LTCFCode.isEmpty())
	        	holder.ltcf.setText("LTCF: " + script.Patient.LTCFCode);
	        else
	        	holder.ltcf.setText("");
	        
	        // The checks run from most to least specific. When HIPAA applies and HSIG_ID is 0, the
	        // text is "HIPAA & ID Required" if ID is also required and "HIPAA Required" if not;
	        // otherwise the ID requirement alone is shown.
	        if (script.Patient.HipaaRequired && script.Patient.HSIG_ID == 0 && script.Script.IDRequired)
	        	holder.other.setText("HIPAA & ID Required");
	        else if (script.Patient.HipaaRequired && script.Patient.HSIG_ID == 0)
	        	holder.other.setText("HIPAA Required");
	        else if (script.Script.IDRequired)
	        	holder.other.setText("ID Required");
	        else
	        	holder.other.setText("");
	        
	        
            // Recycled rows are always re-checked from the array, so the checkbox never keeps the
            // state of the row the view last showed.
            if (Selectable)
            {
            	holder.chkBox.setChecked(selected[position]);
            	holder.chkBox.setTag(position);
            }
	        
	        return convertView;
	    }           
	}

}
