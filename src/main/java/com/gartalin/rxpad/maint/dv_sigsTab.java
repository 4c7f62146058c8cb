/*
 * Shows the stored delivery signatures in a list and lets the user delete checked ones. A
 * background task loads the signatures, and the result is kept in sigs and shown in sigListView.
 * The "Delete Mode" menu item switches the list into a checkable mode. The Delete button asks for
 * confirmation, then a second task removes the checked signatures inside one database transaction
 * and reloads the list. Both tasks share one ProgressDialog and the RxDb field, and cancelling the
 * dialog stops whichever task has flagged itself running.
 */
package com.gartalin.rxpad.maint;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.views.ListViewItemCheckedCallback;
import com.gartalin.rxpad.views.sigListView;

import java.util.ArrayList;

public class dv_sigsTab extends Fragment implements ListViewItemCheckedCallback {
	
	/**
	 * Mirrored by the menu item's checked state and passed to every DisplayList call, so a reload
	 * keeps the current mode.
	 */
	private boolean deleteMode = false;
	private ArrayList<signatureObject> sigs;
	private baseDatabaseObject RxDb;
	private ProgressDialog progDialog;
	/**
	 * Both task references are kept so the progress dialog's cancel listener can reach them. Each
	 * isRunning flag becomes true only once doInBackground starts.
	 */
	private GetListTask GetList;
	private DeleteListTask DeleteList;

	/**
	 * Set just before or at a failure and read by dispEx to label the diagnostics report.
	 */
	private String method, position;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.dv_sigstab, container, false);

		// A fresh task is built for each view, because an AsyncTask instance can be executed only
		// once.
		GetList = new GetListTask();
		progDialog = new ProgressDialog(getActivity());
		progDialog.setCancelable(true);
		progDialog.setCanceledOnTouchOutside(true);
		progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
		    	if (GetList != null && GetList.isRunning) {
		    		GetList.cancel(true);
		    	}
		    	if (DeleteList != null && DeleteList.isRunning) {
		    		DeleteList.cancel(true);
		    	}
		    }
		});
		
		Button delete = (Button) view.findViewById(R.id.dataview_delete);
		delete.setOnClickListener(DeleteListener);

		// Needed so onCreateOptionsMenu is called and the delete-mode item is added.
		setHasOptionsMenu(true);
		GetList.execute(baseDatabaseObject.SEARCHBY.ALL);
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		MenuItem mDelete = menu.add("Delete Mode");
		mDelete.setCheckable(true);
		// Reflecting deleteMode here keeps the check mark right when the menu is rebuilt.
		mDelete.setChecked(deleteMode);
		mDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				item.setChecked(!item.isChecked());
				deleteMode = item.isChecked();
				sigListView view = (sigListView) getView().findViewById(R.id.dataview_list);
				if (sigs != null) {
					// Redisplays with a new all-false array, so entering or leaving delete mode
					// clears earlier checks. For example, 5 signatures give boolean[5] of false.
					view.DisplayList(sigs, new boolean[sigs.size()], deleteMode, dv_sigsTab.this);
				}
				// Entering delete mode shows the bottom bar only if something is already selected.
				// Leaving it always hides the bar.
				if (deleteMode && view.GetSelected().size() > 0) {
					getView().findViewById(R.id.dataview_bottom).setVisibility(View.VISIBLE);
				} else if (!deleteMode) {
					getView().findViewById(R.id.dataview_bottom).setVisibility(View.GONE);
				}
				return true;
			}
		});
	}
	
	@Override
    public void OnListItemChecked(int position, boolean isChecked) {
		sigListView view = (sigListView) getView().findViewById(R.id.dataview_list);
		int count = view.GetSelected().size();
		TextView totals = (TextView) getView().findViewById(R.id.dataview_totals);
		View bottom = getView().findViewById(R.id.dataview_bottom);
		if (count > 0) {
			bottom.setVisibility(View.VISIBLE);
			totals.setText(count + " Selected");
		} else {
			bottom.setVisibility(View.GONE);
		}
    }
	
	private View.OnClickListener DeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle("Confirm Choice");
			builder.setMessage("Are you sure you want to delete the selected delivery signatures?\n" +
							   "Scripts will not be marked as delivered anymore.\n\n" +
					           "This cannot be undone.");
			builder.setCancelable(true);
			
			builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					
					// The selection is copied into an array because execute takes varargs.
					sigListView view = (sigListView) getView().findViewById(R.id.dataview_list);
					int count = view.GetSelected().size();
					signatureObject[] params = new signatureObject[count];
					for (int i = 0; i < count; i++) {
						params[i] = view.GetSelected().get(i);
					}
					DeleteList = new DeleteListTask();
					DeleteList.execute(params);
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
    };
	
    private class GetListTask extends AsyncTask<baseDatabaseObject.SEARCHBY, String, ArrayList<signatureObject> > {
    	public boolean isRunning = false; 
    	
    	@Override
    	protected void onPreExecute () {
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setTitle("Searching...");
			progDialog.setMessage("Getting delivery signatures...");
			progDialog.show();
		}
		@Override
		protected ArrayList<signatureObject> doInBackground(baseDatabaseObject.SEARCHBY... params) {
			// This flag lets the dialog's cancel listener stop the load.
			isRunning = true;
			
			// Stored in the shared field so onCancelled can close the database if the task is
			// cancelled.
			RxDb = baseDatabaseObject.GetDatabase(getActivity());
			ArrayList<signatureObject> sigs = null;
			try {
				position = "get from database";
				sigs = RxDb.GetSignatures();
			} catch (Exception e) {
				// If the query throws, sigs stays null, and onPostExecute then leaves the shown
				// list unchanged.
				method = "GetSignatures";
				dispEx(e.toString(), e);
			} finally {
				try {
					// Errors while closing are swallowed so the loaded list is still returned.
					RxDb.Close();
				} catch (Exception ex) {
				}
			}
			return sigs;
		}
		/**
		 * Runs instead of onPostExecute after cancel(true). It dismisses the dialog and closes the
		 * database.
		 */
		protected void onCancelled () {
			isRunning = false;
		    progDialog.dismiss();
		    try {
		    	if (RxDb != null) {
		    		RxDb.Close();
		    	}
	    	} catch (Exception ex) {
	    	}
		}
		protected void onPostExecute(ArrayList<signatureObject> sigs) {
			isRunning = false;
			progDialog.dismiss();
			if (sigs != null) {
				// The fragment may have lost its view while the query ran; the result is dropped.
				if (getView() == null) return;
				sigListView view = (sigListView) getView().findViewById(R.id.dataview_list);
				// Kept so the delete-mode toggle can redisplay the list without a new query.
				dv_sigsTab.this.sigs = sigs;
				position = "populate";
				view.DisplayList(dv_sigsTab.this.sigs, new boolean[dv_sigsTab.this.sigs.size()], deleteMode, dv_sigsTab.this);
			}
	    }
    }

    /**
     * Carries one progress step from publishProgress to onProgressUpdate: the text to show and the
     * zero-based index of the item being deleted.
     */
    private class DeleteTaskProgress {
    	public String message;
    	public Integer progress;
    	
    	public DeleteTaskProgress (String msg, Integer prog) {
    		message = msg;
    		progress = prog;
    	}
    	
    }

    private class DeleteListTask extends AsyncTask<signatureObject, DeleteTaskProgress, Integer > {
    	
    	private final String basemsg = "Please wait while we delete the selected delivery signatures.";
    	
    	public boolean isRunning = false; 
    	
    	@Override
    	protected void onPreExecute () {
			progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progDialog.setTitle("Deleting Scripts");
			progDialog.setMessage(basemsg);
			progDialog.show();
		}
		@Override
		protected Integer doInBackground(signatureObject... params) {
			// The bar's range is the number of selected signatures, and each step reports the
			// index of the item about to be deleted.
			progDialog.setMax(params.length);
			isRunning = true;
			
			Integer deleted = 0;
			
			RxDb = baseDatabaseObject.GetDatabase(getActivity());
			try {
				// All deletions share one transaction. EndTransaction receives true only if at
				// least one UndoSignature call returned true. For example, 4 selected and 0
				// removed passes false.
				RxDb.BeginTransaction();
				
				for (int i = 0; i < params.length; i++) {
					publishProgress(new DeleteTaskProgress ("Deleting delivery signature " + params[i].ID, i));
					if (RxDb.UndoSignature(params[i])) {
						deleted++;
					}
				}
				RxDb.EndTransaction(deleted > 0);
			} catch (Exception e) {
				method = "RemovePatients";
				dispEx(e.toString(), e);
				// After cancel(true), onCancelled runs instead of onPostExecute, so no toast is
				// shown; the list is still reloaded.
				deleted = 0;
				cancel(true);
			} finally {
				try {
					RxDb.Close();
				} catch (Exception ex) {
				}
			}
			return deleted;
		}
		/**
		 * Progress updates may arrive batched. Their messages are joined, and the last index sets
		 * the bar.
		 */
		protected void onProgressUpdate(DeleteTaskProgress... progress) {
			StringBuilder sb = new StringBuilder();
			for (DeleteTaskProgress prog : progress) {
				sb.append(prog.message);
				progDialog.setProgress(prog.progress);
			}
			progDialog.setMessage(basemsg + "\n" + sb.toString());
		}
		protected void onCancelled () {
			isRunning = false;
		    progDialog.dismiss();
		    try {
		    	if (RxDb != null) {
		    		RxDb.Close();
		    	}
	    	} catch (Exception ex) {
	    	}
			// Deletions done before the cancel may be committed, so the list is reloaded.
			if (getActivity() != null) {
				GetList = new GetListTask();
				GetList.execute(baseDatabaseObject.SEARCHBY.ALL);
			}
		}
		protected void onPostExecute(Integer deleted) {
			isRunning = false;
			progDialog.dismiss();
			// Nothing is shown or reloaded once the user has left the screen.
			if (getActivity() == null) return;

			StringBuilder msg = new StringBuilder();
			// The message is plural-aware: 1 gives "Successfully deleted 1 delivery signature", 2
			// gives "...2 delivery signatures", and 0 gives the failure text.
			if (deleted > 0) {
				msg.append("Successfully deleted " + deleted + " delivery signature");
				if (deleted > 1) {
					msg.append("s");
				}
			} else {
				msg.append("Unable to delete any delivery signatures");
			}
			Toast.makeText(getActivity(), msg.toString(), Toast.LENGTH_LONG).show();
			
			// Reloads the list so rows that were removed disappear and the checks are reset.
			GetList = new GetListTask();
			GetList.execute(baseDatabaseObject.SEARCHBY.ALL);
	    }
    }

	/**
	 * Reports under "view_sigs." plus the method name last set, with position as context.
	 */
	private void dispEx(String msg, Throwable e) {
		String mthd = "view_sigs." + method;
		diagnostics.DispException(getActivity(), mthd, msg, position, e);
	}
}
