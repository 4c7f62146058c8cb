/*
 * Shows the saved scripts in a list, loading them in a background task when the view is created,
 * and lets the user switch into a checkable delete mode from the options menu. Checking items
 * shows a bottom bar with a count and a delete button. Confirming starts a delete task that
 * removes each selected script, plus its signature when no other script uses it, inside one
 * database transaction, then reloads the list. Both tasks share one progress dialog whose cancel
 * stops whichever task is running, and errors go through dispEx, which reads the static method and
 * position strings set just before each step.
 */
package com.gartalin.rxpad.maint;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.database.baseDatabaseObject.SEARCHBY;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.scriptObject;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.objects.singleScriptObject;
import com.gartalin.rxpad.views.ListViewItemCheckedCallback;
import com.gartalin.rxpad.views.singleScriptListView;

import java.util.ArrayList;

public class dv_scriptsTab extends Fragment implements ListViewItemCheckedCallback
{
	/**
	 * Static, so they are shared by every instance and hold whatever step was set last when dispEx
	 * builds its report.
	 */
	private static String method, position;

	/**
	 * Fetched anew on each load and closed in the same run; the delete task keeps its own handle
	 * under the same name.
	 */
	private baseDatabaseObject RxDb;
	private ProgressDialog progDialog;
	/**
	 * Last loaded list, kept so that toggling delete mode can redraw it without another query;
	 * stays null until a load succeeds.
	 */
	private ArrayList<singleScriptObject> scripts;
	private GetListTask GetList;
	private DeleteListTask DeleteList;
	
	/**
	 * Passed to each DisplayList call and used to restore the menu item's checked state.
	 */
	private boolean deleteMode = false;
	
	////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	}//end onCreate
	////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		//Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.dv_scriptstab, container, false);
		
		// An AsyncTask can run only once, so every reload builds a new GetListTask.
		GetList = new GetListTask();
		
		progDialog = new ProgressDialog(getActivity());
		progDialog.setCancelable(true);
		progDialog.setCanceledOnTouchOutside(true);
		// The checks rely on isRunning, which each task sets only once its background work has
		// begun.
		progDialog.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0) 
			{
				if (GetList != null && GetList.isRunning == true)
					GetList.cancel(true);
				if (DeleteList != null && DeleteList.isRunning == true)
					DeleteList.cancel(true);
			}
		});

		Button DeleteBtn = (Button) view.findViewById(R.id.dataview_delete);
		DeleteBtn.setOnClickListener(DeleteListener);

		((singleScriptListView)view.findViewById(R.id.dataview_list)).SetDisplayDateAdded(true);
		
		// Without this, onCreateOptionsMenu is not called for the fragment.
		setHasOptionsMenu(true);
		
		GetList.execute(SEARCHBY.ALL);
		
		return view;
	}//end onCreateView
	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
	    MenuItem item = menu.add("Delete Mode");
	    item.setCheckable(true);
	    item.setChecked(deleteMode);
	    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() 
	    {
            public boolean onMenuItemClick(MenuItem item) 
            {
            	// A checkable menu item does not toggle itself when clicked, so its state is
            	// flipped here and copied into deleteMode.
            	item.setChecked(!item.isChecked());
            	deleteMode = item.isChecked();
            	
            	singleScriptListView list = ((singleScriptListView)getView().findViewById(R.id.dataview_list));
            	// A fresh all-false array clears every check whenever the mode changes.
            	if (scripts != null)
            		list.DisplayList(scripts, new boolean[scripts.size()], deleteMode, true, dv_scriptsTab.this);
            	
            	// The bottom bar appears only in delete mode with something selected, and is
            	// hidden whenever delete mode is off.
            	if (deleteMode)
            	{
            		if (list.GetSelected().size() > 0)
            			getView().findViewById(R.id.dataview_bottom).setVisibility(View.VISIBLE);
            	}
            	else
            		getView().findViewById(R.id.dataview_bottom).setVisibility(View.GONE);
            	
                return true;
            }
            });
        }

	////////////////////////////////////////////////////////////////////////////////
	private OnClickListener DeleteListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());	
			alert.setTitle("Confirm Choice");
			alert.setMessage("Are you sure you want to delete the selected scripts?" +
					"\n\nThis cannot be undone.");
			alert.setCancelable(true);
			alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.dismiss();

					singleScriptListView listView = ((singleScriptListView)getView().findViewById(R.id.dataview_list));
					
					// GetSelected is copied into an array because the task's execute takes
					// varargs.
					singleScriptObject[] items = new singleScriptObject[listView.GetSelected().size()];
					for (int curItem = 0; curItem  < items.length; curItem++)
						items[curItem] = listView.GetSelected().get(curItem);

					// The task opens its own database handle in its constructor.
					DeleteList = new DeleteListTask(getActivity());
					DeleteList.execute(items);
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.dismiss();
				}
			});
			alert.create().show();
		}
	};
	////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////
    private class GetListTask extends AsyncTask<SEARCHBY, String, ArrayList<singleScriptObject>>
    {
    	/**
    	 * Read by the dialog's cancel listener to decide whether this task needs cancelling.
    	 */
    	public boolean isRunning = false;
    	
    	@Override
        protected void onPreExecute()
        {
    		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		progDialog.setTitle("Searching...");
    		progDialog.setMessage("Getting Scripts...");
    		progDialog.show();
        }//end onPreExec

    	@Override
		protected ArrayList<singleScriptObject> doInBackground(SEARCHBY... search) 
        {
			isRunning = true;
			
			RxDb = baseDatabaseObject.GetDatabase(getActivity());

			ArrayList<singleScriptObject> scripts = null;
			try 
			{
				// Recorded before the query so that a failure report names the step.
				position = "scripts";
				scripts = RxDb.GetSScripts(null, search[0]);
			}
			catch (Exception ex)
			{
				method = "GetScripts";
				dispEx(ex.toString(), ex);
				// Cancelling makes onCancelled run in place of onPostExecute, and onCancelled
				// dismisses the dialog.
				cancel(true);
			}
			finally
			{
				// Close failures are swallowed; onCancelled may close the same handle again.
				try { RxDb.Close(); } 
				catch (Exception e1) { }
			}
			
			return scripts;
		}//end doInBackground

		protected void onCancelled()
		{
			isRunning = false;
			
			progDialog.dismiss();
			
			try	{	if (RxDb != null)	RxDb.Close();	} 
			catch (Exception e1) {	/*silent*/	}
		}//end onCancelled
		
		@Override
		protected void onPostExecute(ArrayList<singleScriptObject> scripts) 
		{
			isRunning = false;

			progDialog.dismiss();
			
			// A null result from a failed query leaves the previous display as it was.
			if (scripts != null)
			{
				// The fragment's view may be gone if the user left while the load was running.
				if (getView() == null) return;
				View dataview = getView().findViewById(R.id.dataview_list);
				if (dataview == null) return;
				
				singleScriptListView singleView = (singleScriptListView) dataview;
				
				dv_scriptsTab.this.scripts = scripts;
				position = "populate";
				singleView.DisplayList(scripts, new boolean[scripts.size()], deleteMode, true, dv_scriptsTab.this);
			}
		}//end onPostExecute
	}//end GetListTask
	////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////
    private class DeleteListTask extends AsyncTask<singleScriptObject, DeleteTaskProgress, Integer>
    {
    	private final String basemsg = "Please wait while we delete the selected scripts.";
    	private int NumOfSignatures = 0, NumOfScripts = 0;

    	private baseDatabaseObject RxDb;
		public boolean isRunning = false;

    	private DeleteListTask(Context context)
    	{
    		RxDb = baseDatabaseObject.GetDatabase(context);
    	}//end ctor
    	
    	@Override
    	protected void onPreExecute()
    	{
    		progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		progDialog.setTitle("Deleting Scripts");
    		progDialog.setMessage(basemsg);
    		progDialog.show();
    	}//end onPreExec
    	
    	@Override
    	protected Integer doInBackground(singleScriptObject... scripts)
    	{
    		// The maximum is the number of scripts and progress is the index published before each
    		// deletion, so three scripts show 0, 1, then 2 of 3.
    		progDialog.setMax(scripts.length);
    		isRunning = true;
    		
    		try 
    		{
    			// EndTransaction is later told whether at least one script was removed; if none of
    			// two was removed, it gets false.
    			RxDb.BeginTransaction();
    			
    			for (int scrNum = 0; scrNum < scripts.length; scrNum++)
    			{
    				publishProgress(new DeleteTaskProgress("Deleting Script # " + 
    						scripts[scrNum].Script.FriendlyNum(), scrNum));
    				
    				// a signature used only by this script is removed along with it
    				if (scripts[scrNum].Script.Sig_ID > 0)
    				{
    					// Every script carrying this signature ID is fetched so the signature is
    					// undone only when this script is its sole user.
    					ArrayList<scriptObject> linkedscripts = RxDb.GetScripts("sig_id", 
    							String.valueOf(scripts[scrNum].Script.Sig_ID));
    					
    					if (linkedscripts.size() == 1 && linkedscripts.get(0).ID == scripts[scrNum].Script.ID)
    					{
    						signatureObject sig = RxDb.GetSignature(scripts[scrNum].Script.Sig_ID);
    						if (RxDb.UndoSignature(sig) == true)
    							NumOfSignatures++;
    					}
    				}
    				
    				// NumOfScripts counts only removals that returned true, so the total shown can
    				// be smaller than the number selected.
    				if (RxDb.RemoveScript(scripts[scrNum]) == true)
    					NumOfScripts++;
    			}
    			
    			RxDb.EndTransaction(NumOfScripts > 0);
    			
    			// On the exception path the method instead falls through to return 0 after
    			// cancelling.
    			return Integer.valueOf(NumOfScripts);
    		} 
    		catch (Exception ex) 
    		{
    			method = "RemoveScripts";
    			dispEx(ex.toString(), ex);
				// This leads to onCancelled, which reloads the list instead of showing a toast.
				cancel(true);
			} 
    		finally
    		{
    			try { RxDb.Close(); }
    			catch (Exception e) { /*silent*/ }
    		}
    		
    		return 0;
    	}//end doInBackground
    	
    	@Override
    	protected void onProgressUpdate(DeleteTaskProgress... values)
    	{
    		// Messages from one batch are joined together, and the bar keeps the last index in the
    		// batch.
    		StringBuilder builder = new StringBuilder();
    		for (DeleteTaskProgress value : values)
    		{
				builder.append(value.message);
				progDialog.setProgress(value.progress);
    		}
    		
    		progDialog.setMessage(basemsg + "\n" + builder.toString());
    	}//end onProgressUpdate
    	
    	/**
    	 * The handle was already closed in doInBackground's finally block, so this second close
    	 * may throw and is ignored.
    	 */
    	protected void onCancelled()
		{
    		isRunning = false;
    		
    		progDialog.dismiss();
    		
			try	
    		{	
				if (RxDb != null) 	
					RxDb.Close();	
    		} 
			catch (Exception e) { }
			
			// Deletions done before the cancel may be committed, so the list is reloaded.
			if (getActivity() != null)
			{
				GetList = new GetListTask();
				GetList.execute(SEARCHBY.ALL);
			}
    		return;
		}//end onCancelled
    	
    	@Override
    	protected void onPostExecute(Integer result)
    	{
    		isRunning = false;
    		
    		progDialog.dismiss();
    		
    		// Nothing is shown or reloaded once the user has left the screen.
    		if (getActivity() == null) return;
    		
    		StringBuilder builder = new StringBuilder();
    		// For example, 3 scripts and 1 signature give "Successfully deleted 3 scripts"
    		// followed by "and 1 script signature" on a second line.
    		if (result.intValue() > 0)
    		{
    			builder.append("Successfully deleted " + result + " script");
    			if (result.intValue() > 1) builder.append("s");
    			if (NumOfSignatures > 0)
    			{
    				builder.append("\nand " + NumOfSignatures + " script signature");
    				if (NumOfSignatures > 1) builder.append("s");
    			}
    		}
    		else
    			builder.append("Unable to delete any scripts");
    		
    		Toast.makeText(getActivity(), builder.toString(), Toast.LENGTH_LONG).show();
    		
    		// The reload drops the deleted scripts from the list, and it resets selections.
    		GetList = new GetListTask();
    		GetList.execute(SEARCHBY.ALL);
    	}//end onPostExec
    }//end DeleteListTask
	////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////
	private static class DeleteTaskProgress
	{
		public String message;
		public Integer progress;
		
		public DeleteTaskProgress(String msg, Integer prog)
		{
			message = msg;
			progress = prog;
		}//end ctor
	}//end DeleteTaskProgress
	////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////
	public void OnListItemChecked(int index, boolean isChecked)
	{
		singleScriptListView listView = ((singleScriptListView)getView().findViewById(R.id.dataview_list));
		int numSelected = listView.GetSelected().size();

		TextView totalstxt = (TextView) getView().findViewById(R.id.dataview_totals);
		View bottom = getView().findViewById(R.id.dataview_bottom);
		
		if (numSelected > 0)
		{
			bottom.setVisibility(View.VISIBLE);
			totalstxt.setText(numSelected + " Selected");
		}
		else
			bottom.setVisibility(View.GONE);
	}//end OnListItemChecked
	////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////
	private static void dispEx(String error, Throwable exception)
	{
		// Uses the static method and position values, so the report names the last step set by any
		// task.
		diagnostics.DispException(null, "dv_scriptsTab." + method, error, position, exception);
	}//end dispEx
	////////////////////////////////////////////////////////////////////////////////
}//end dv_scriptsTab
