/*
 * A patient list screen that loads all patients in the background, lets the user tick patients in
 * a delete mode and then deletes them along with their scripts and signatures. Both background
 * tasks share one progress dialog and the RxDb field, and each task opens and closes its own
 * database handle. The method and position fields record the current step so dispEx can label any
 * failure it reports. Every finished or cancelled delete starts a fresh load, so the list always
 * reflects what is left in the database.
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
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.objects.scriptObject;
import com.gartalin.rxpad.views.ListViewItemCheckedCallback;
import com.gartalin.rxpad.views.patientListView;

import java.util.ArrayList;

public class dv_patientsTab extends Fragment implements ListViewItemCheckedCallback {
	/**
	 * Controls whether the list shows check boxes; every redisplay reads it, so it survives
	 * reloads.
	 */
	private boolean deleteMode = false;
	/**
	 * Holds the last loaded list and stays null until the first load succeeds, which is why the
	 * menu toggle checks it.
	 */
	private ArrayList<patientObject> patients;
    private GetListTask GetList;
    private DeleteListTask DeleteList;
	private ProgressDialog progDialog;
	/**
	 * Reassigned by whichever task runs, so onCancelled closes the handle of the task that is
	 * current.
	 */
	private baseDatabaseObject RxDb;
	private String method, position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dv_patientstab, container, false);
		
		// An AsyncTask instance can run only once, so every later reload builds a new GetListTask.
		GetList = new GetListTask();
		
		progDialog = new ProgressDialog(getActivity());
		progDialog.setCancelable(true);
		progDialog.setCanceledOnTouchOutside(true);
		// Cancelling the shared dialog stops whichever task has reached doInBackground, since
		// isRunning is set there.
		progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (GetList != null && GetList.isRunning)
					GetList.cancel(true);
				if (DeleteList != null && DeleteList.isRunning)
					DeleteList.cancel(true);
			}
		});
		
		Button deleteBtn = (Button)v.findViewById(R.id.dataview_delete);
		deleteBtn.setOnClickListener(DeleteListener);
		
		setHasOptionsMenu(true);
		// The string is passed to GetPatients as the sort order.
		GetList.execute("patname");
		
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add("Delete Mode");
		item.setCheckable(true);
		item.setChecked(deleteMode);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Checkable options items do not flip their own state, so the toggle is done here
				// and copied into deleteMode.
				item.setChecked(!item.isChecked());
				deleteMode = item.isChecked();
				patientListView lv = (patientListView)getView().findViewById(R.id.dataview_list);
				if (patients != null)
					lv.DisplayList(patients, new boolean[patients.size()], deleteMode, dv_patientsTab.this);
				// Turning delete mode on shows the bottom bar only if ticks remain, while turning
				// it off always hides the bar.
				if (deleteMode && lv.GetSelected().size() > 0)
					getView().findViewById(R.id.dataview_bottom).setVisibility(View.VISIBLE);
				else if (!deleteMode)
					getView().findViewById(R.id.dataview_bottom).setVisibility(View.GONE);
				return true;
			}
		});
	}
	
	private View.OnClickListener DeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Confirm Choice");
			builder.setMessage("Are you sure you want to delete the selected Patients?\n" +
					"This will delete all associated HIPAA signatures, scripts and their signatures if necessary.\n\n" +
					"This cannot be undone.");
			builder.setCancelable(true);
			builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					patientListView lv = (patientListView)getView().findViewById(R.id.dataview_list);
					// The selection is copied into an array because execute takes varargs.
					patientObject[] pats = new patientObject[lv.GetSelected().size()];
					for(int i=0; i<pats.length; i++)
						pats[i] = lv.GetSelected().get(i);
					DeleteList = new DeleteListTask();
					DeleteList.execute(pats);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	};
	
	private void dispEx(String Message, Throwable exspecific) {
		// With method "GetPatients" the tag becomes "view_patients.GetPatients".
		String TAG = "view_patients." + method;
		diagnostics.DispException(getActivity(), TAG, Message, position, exspecific);
	}
	
	@Override
	public void OnListItemChecked(int pos, boolean isChecked) {
		patientListView lv = (patientListView)getView().findViewById(R.id.dataview_list);
		// With three items ticked the bar shows "3 Selected"; at zero it is hidden and the text is
		// left as it was.
		int selected = lv.GetSelected().size();
		TextView tv = (TextView)getView().findViewById(R.id.dataview_totals);
		View bottom = getView().findViewById(R.id.dataview_bottom);
		if (selected > 0) {
			bottom.setVisibility(View.VISIBLE);
			tv.setText(selected + " Selected");
		} else bottom.setVisibility(View.GONE);
	}
	
	private class GetListTask extends AsyncTask<String, String, ArrayList<patientObject>> {
		public boolean isRunning = false;
		
		@Override
		protected void onPreExecute() {
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setTitle("Searching...");
			progDialog.setMessage("Getting Patients...");
			progDialog.show();
		}
		
		@Override
		protected ArrayList<patientObject> doInBackground(String... order) {
			isRunning = true;
			RxDb = baseDatabaseObject.GetDatabase(getActivity());
			ArrayList<patientObject> result = null;
			try {
				position = "patients";
				// On an exception result stays null, so onPostExecute leaves the current list on
				// screen.
				result = RxDb.GetPatients(null, null, order[0]);
			}
			catch (Exception ex) { method = "GetPatients"; dispEx(ex.toString(), ex); }
			finally {
				try { RxDb.Close(); } catch (Exception ex) { }
			}
			return result;
		}
		
		@Override
		protected void onCancelled() {
			isRunning = false;
			progDialog.dismiss();
			try { if (RxDb != null) RxDb.Close(); } catch (Exception ex) { }
		}
		
		@Override
		protected void onPostExecute(ArrayList<patientObject> result) {
			isRunning = false;
			progDialog.dismiss();
			if (result != null) {
				// The fragment may have lost its view while the query ran; the result is dropped.
				if (getView() == null) return;
				patientListView lv = (patientListView)getView().findViewById(R.id.dataview_list);
				patients = result;
				position = "populate";
				// The new all-false array means nothing is pre-ticked after a reload.
				lv.DisplayList(patients, new boolean[patients.size()], deleteMode, dv_patientsTab.this);
			}
		}
	}
	
	private class DeleteTaskProgress {
		public String message;
		public Integer progress;
		public DeleteTaskProgress(String Message, Integer Progress) {
			message = Message;
			progress = Progress;
		}
	}
	
	private class DeleteListTask extends AsyncTask<patientObject, DeleteTaskProgress, Integer> {
		public boolean isRunning = false;
		/**
		 * These counts build up across the whole loop and are read only in onPostExecute for the
		 * summary toast.
		 */
		private int NumOfPatients = 0, NumOfHipaa = 0, NumOfSignatures = 0, NumOfScripts = 0;
		
		@Override
		protected void onPreExecute() {
			progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progDialog.setTitle("Deleting Scripts");
			progDialog.setMessage(basemsg);
			progDialog.show();
		}
		
		private final String basemsg = "Please wait while we delete the selected prescriptions.";
		@Override
		protected Integer doInBackground(patientObject... pats) {
			progDialog.setMax(pats.length);
			isRunning = true;
			RxDb = baseDatabaseObject.GetDatabase(getActivity());
			
			try {
				// All deletions share one transaction, and EndTransaction is told whether at least
				// one patient row was removed.
				RxDb.BeginTransaction();
				for(int i=0; i<pats.length; i++) {
					// The index is zero-based, so the bar counts patients finished before the one
					// being deleted.
					publishProgress(new DeleteTaskProgress("Deleting patient " + pats[i].Name, i));
					ArrayList<scriptObject> scripts = RxDb.GetScripts("pat_id", String.valueOf(pats[i].ID));
					for(scriptObject s : scripts) {
						if (s.Sig_ID > 0) {
							// only remove the signature when no other script shares it
							ArrayList<scriptObject> JustThis = RxDb.GetScripts("sig_id", String.valueOf(s.Sig_ID));
							// Suppose signature 7 is shared by scripts 10 and 11 of this patient.
							// For script 10 the query returns two rows, so the signature is kept.
							// Once script 10 is gone, the query for script 11 returns one row and
							// signature 7 is deleted.
							if (JustThis.size() == 1 && JustThis.get(0).ID == s.ID) {
								if (RxDb.DeleteSignature(s.Sig_ID)) NumOfSignatures++;
							}
						}
						// Each script is removed before its patient, and any unshared signature
						// goes just before its script.
						if (RxDb.DeleteScript(s.ID)) NumOfScripts++;
					}
					// A HIPAA signature is deleted only when the patient has a positive id for
					// one.
					if (pats[i].HSIG_ID > 0)
						if (RxDb.DeleteHSignature(pats[i].HSIG_ID)) NumOfHipaa++;
					if (RxDb.DeletePatient(pats[i].ID)) NumOfPatients++;
				}
				RxDb.EndTransaction(NumOfPatients > 0);
				return NumOfPatients;
			}
			catch (Exception ex) { method = "RemovePatients"; dispEx(ex.toString(), ex); cancel(true); }
			finally {
				try { RxDb.Close(); } catch (Exception ex) { }
			}
			// Reached only after an exception. The task was cancelled there, so onCancelled runs
			// instead of onPostExecute and this 0 is never shown.
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(DeleteTaskProgress... dtp) {
			StringBuilder messages = new StringBuilder();
			// Several updates can arrive together. Their messages are joined with no separator,
			// and the progress of the last one wins.
			for(DeleteTaskProgress d : dtp) {
				messages.append(d.message);
				progDialog.setProgress(d.progress);
			}
			progDialog.setMessage(basemsg + "\n" + messages.toString());
		}
		
		@Override
		protected void onCancelled() {
			isRunning = false;
			progDialog.dismiss();
			try { if (RxDb != null) RxDb.Close(); } catch (Exception ex) { }
			// Deletions done before the cancel may be committed, so the list is reloaded.
			if (getActivity() != null) {
				GetList = new GetListTask();
				GetList.execute("patname");
			}
		}
		
		@Override
		protected void onPostExecute(Integer deletedpats) {
			isRunning = false;
			progDialog.dismiss();
			// Nothing is shown or reloaded once the user has left the screen.
			if (getActivity() == null) return;
			StringBuilder msg = new StringBuilder();
			// Two patients, one HIPAA signature and three scripts give "Successfully deleted 2
			// patients", then "and 1 hipaa signature" and "and 3 scripts" on new lines.
			if (deletedpats > 0) {
				msg.append("Successfully deleted " + deletedpats + " patient");
				if (deletedpats > 1) msg.append("s");
				if (NumOfHipaa > 0) {
					msg.append("\nand " + NumOfHipaa + " hipaa signature");
					if (NumOfHipaa > 1) msg.append("s");
				}
				if (NumOfScripts > 0) {
					msg.append("\nand " + NumOfScripts + " script");
					if (NumOfScripts > 1) msg.append("s");
				}
				if (NumOfSignatures > 0) {
					msg.append("\nand " + NumOfSignatures + " script signature");
					if (NumOfSignatures > 1) msg.append("s");
				}
			} else msg.append("Unable to delete any patients.");
			Toast.makeText(getActivity(), msg.toString(), Toast.LENGTH_LONG).show();
			// The reload shows the remaining patients with no ticks, and the bottom bar keeps its
			// last visibility.
			GetList = new GetListTask();
			GetList.execute("patname");
		}
	}
	
}
