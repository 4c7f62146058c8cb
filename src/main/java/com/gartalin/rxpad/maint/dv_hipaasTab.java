/*
 * Loads the HIPAA signature records from the database with the patient for each one, shows them in
 * a list, and lets the user delete a chosen set. onCreateView starts GetListTask, which fills pats
 * in the background and hipaas once it finishes. The menu toggle switches delete mode and redraws
 * the list, and checking items shows a bottom bar with a count. The delete button asks for
 * confirmation and then runs DeleteListTask inside one transaction, which reloads the list
 * afterwards. Both tasks share progDialog, RxDb and the method/position labels that dispEx
 * reports.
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
import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.views.ListViewItemCheckedCallback;
import com.gartalin.rxpad.views.hipaaListView;

import java.util.ArrayList;

public class dv_hipaasTab extends Fragment implements ListViewItemCheckedCallback {
    /**
     * Passed to DisplayList on every redraw so the list knows whether to offer checkboxes.
     */
    private boolean deleteMode = false;
    /**
     * Runs parallel to hipaas: pats.get(i) is the patient of hipaas.get(i). The list is drawn only
     * when both lists have the same size.
     */
    private ArrayList<patientObject> pats;
    private ArrayList<hipaaObject> hipaas;
    /**
     * Each task opens its own connection here and closes it in finally; onCancelled closes it
     * again if it is set.
     */
    private baseDatabaseObject RxDb;
    private ProgressDialog progDialog;
    private GetListTask GetList;
    private DeleteListTask DeleteList;
    /**
     * Labels that dispEx passes to diagnostics: method names the failing operation and position
     * the stage reached.
     */
    private String method, position;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dv_hipaastab, container, false);
        // AsyncTask instances run only once, so every load, including reloads after a delete,
        // builds a new GetListTask.
        GetList = new GetListTask();
        progDialog = new ProgressDialog(getActivity());
        progDialog.setCancelable(true);
        progDialog.setCanceledOnTouchOutside(true);
        // Cancelling the shared dialog cancels whichever task is marked running. isRunning becomes
        // true only inside doInBackground, so a task still in onPreExecute is not cancelled.
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (GetList != null && GetList.isRunning) {
                    GetList.cancel(true);
                }
                if (DeleteList != null && DeleteList.isRunning) {
                    DeleteList.cancel(true);
                }
            }
        });

        Button btn = view.findViewById(R.id.dataview_delete);
        btn.setOnClickListener(DeleteListener);

        setHasOptionsMenu(true);
        // doInBackground ignores this argument and always calls GetHSignatures.
        GetList.execute(baseDatabaseObject.SEARCHBY.ALL);
        return view;
    }

    /**
     * Creates the options menu with a checkable delete mode toggle
     *
     * @param menu     menu to add the item to
     * @param inflater menu inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add("Delete Mode");
        item.setCheckable(true);
        item.setChecked(deleteMode);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Android does not toggle checkable menu items by itself, so the state is flipped
                // here and mirrored into deleteMode.
                item.setChecked(!item.isChecked());
                deleteMode = item.isChecked();

                hipaaListView lv = getView().findViewById(R.id.dataview_list);
                // Redrawing with a new all-false selection array clears earlier checks when the
                // mode changes. Nothing is drawn until a load has produced matching list sizes.
                if (hipaas != null && pats != null && hipaas.size() == pats.size()) {
                    lv.DisplayList(hipaas, pats, new boolean[hipaas.size()], deleteMode, dv_hipaasTab.this);
                }
                // Leaving delete mode always hides the bar. Entering it shows the bar only when
                // something is already selected, and otherwise leaves the bar as it was.
                if (deleteMode && lv.GetSelected().size() > 0) {
                    View view = getView().findViewById(R.id.dataview_bottom);
                    view.setVisibility(View.VISIBLE);
                } else if (!deleteMode) {
                    View view = getView().findViewById(R.id.dataview_bottom);
                    view.setVisibility(View.GONE);
                }

                return true;
            }
        });
    }

    /**
     * Used when list items are checked or unchecked
     *
     * @param position   index of the item
     * @param isSelected whether the item is now checked
     */
    public void OnListItemChecked(int position, boolean isSelected) {
        // The count comes from the list's own selection rather than from position or isSelected.
        // For example, three checked rows show "3 Selected", and zero rows hide the bar.
        hipaaListView lv = getView().findViewById(R.id.dataview_list);
        int numSelected = lv.GetSelected().size();
        TextView txt = getView().findViewById(R.id.dataview_totals);
        View view = getView().findViewById(R.id.dataview_bottom);
        if (numSelected > 0) {
            view.setVisibility(View.VISIBLE);
            txt.setText(numSelected + " Selected");
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener DeleteListener = new View.OnClickListener() {
        public void onClick(View v) {
            AlertDialog.Builder sure = new AlertDialog.Builder(getActivity());
            sure.setTitle("Confirm Choice");
            sure.setMessage("Are you sure you want to delete the selected HIPAA signatures?\n" +
                    "The patients will need HIPAA signatures again.\n\n" +
                    "This cannot be undone.");
            sure.setCancelable(true);
            sure.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    hipaaListView lv = getView().findViewById(R.id.dataview_list);
                    // Copies the selection into an array because execute takes varargs.
                    hipaaObject[] selscripts = new hipaaObject[lv.GetSelected().size()];
                    for (int i = 0; i < selscripts.length; ++i) {
                        selscripts[i] = lv.GetSelected().get(i);
                    }
                    DeleteList = new DeleteListTask();
                    DeleteList.execute(selscripts);
                }
            });
            sure.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            sure.create().show();
        }
    };

    private class GetListTask extends AsyncTask<baseDatabaseObject.SEARCHBY, String, ArrayList<hipaaObject>> {
        public boolean isRunning = false;

        protected void onPreExecute() {
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setTitle("Searching...");
            progDialog.setMessage("Getting HIPAA Signatures...");
            progDialog.show();
        }

        protected ArrayList<hipaaObject> doInBackground(baseDatabaseObject.SEARCHBY... args) {
            isRunning = true;
            RxDb = baseDatabaseObject.GetDatabase(dv_hipaasTab.this.getActivity());

            ArrayList<hipaaObject> scripts = null;
            try {
                position = "scripts";
                scripts = RxDb.GetHSignatures();
                // Reassigned on each load, with one GetPatient call per signature. If a lookup
                // throws partway, scripts is still returned but pats is shorter, so onPostExecute
                // skips the display.
                pats = new ArrayList<patientObject>();

                for (hipaaObject s : scripts) {
                    pats.add(RxDb.GetPatient(s.Pat_ID));
                }

            } catch (Exception ex) {
                method = "GetSignatures";
                dispEx(ex.toString(), ex);
            } finally {
                try {
                    RxDb.Close();
                } catch (Exception ex) {
                }
            }
            // Null when GetHSignatures itself threw.
            return scripts;
        }

        protected void onCancelled() {
            isRunning = false;
            progDialog.dismiss();

            try {
                if (RxDb != null) {
                    RxDb.Close();
                }
            } catch (Exception ex) {
            }
        }

        protected void onPostExecute(ArrayList<hipaaObject> scripts) {
            isRunning = false;
            progDialog.dismiss();
            // The size check keeps DisplayList from pairing a signature with the wrong patient.
            if (scripts != null && pats != null && pats.size() == scripts.size()) {
                // The fragment may have lost its view while the query ran; the result is dropped.
                if (getView() == null) return;
                hipaaListView lv = getView().findViewById(R.id.dataview_list);
                // hipaas is replaced only after a complete load, so the menu toggle always redraws
                // the last good pair of lists.
                hipaas = scripts;
                position = "populate";
                lv.DisplayList(hipaas, pats, new boolean[hipaas.size()], deleteMode, dv_hipaasTab.this);
            }
        }
    }

    private class DeleteListTask extends AsyncTask<hipaaObject, DeleteTaskProgress, Integer> {
        public boolean isRunning = false;
        private final String basemsg = "Please wait while we delete the selected HIPAA signatures.";
        private int NumOfHipaa = 0;

        protected void onPreExecute() {
            progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progDialog.setTitle("Deleting Scripts");
            progDialog.setMessage(basemsg);
            progDialog.show();
        }

        protected Integer doInBackground(hipaaObject... args) {
            // The maximum is the number of selected items. Progress is the zero-based index i, so
            // with 3 items the bar stops at 2 out of 3.
            progDialog.setMax(args.length);
            isRunning = true;
            RxDb = baseDatabaseObject.GetDatabase(dv_hipaasTab.this.getActivity());

            try {
                // All deletions share one transaction. EndTransaction gets true when at least one
                // UndoHSignature returned true. For example, 2 successes out of 3 give NumOfHipaa
                // 2, a committing call and a result of 2, while 0 successes pass false.
                RxDb.BeginTransaction();
                for (int i = 0; i < args.length; ++i) {
                    // Published before each delete so the dialog names the signature ID being
                    // worked on.
                    publishProgress(new DeleteTaskProgress("Deleting HIPAA signature " + args[i].ID, i));
                    if (RxDb.UndoHSignature(args[i])) {
                        ++NumOfHipaa;
                    }
                }
                RxDb.EndTransaction((NumOfHipaa > 0) ? true : false);
                return NumOfHipaa;
            } catch (Exception ex) {
                method = "RemovePatients";
                dispEx(ex.toString(), ex);
                // Cancelling from inside the task makes AsyncTask run onCancelled instead of
                // onPostExecute, so a failed delete shows no toast; the list is still reloaded.
                cancel(true);
            } finally {
                try {
                    RxDb.Close();
                } catch (Exception ex) {
                }
            }
            // Reached only after an exception, because the success path returns inside try.
            return 0;
        }

        /**
         * When several updates arrive together, their messages are joined with no separator, and
         * the bar takes the last index.
         */
        protected void onProgressUpdate(DeleteTaskProgress... progress) {
            StringBuilder builder = new StringBuilder();
            for (DeleteTaskProgress p : progress) {
                builder.append(p.message);
                progDialog.setProgress(p.progress);
            }
            progDialog.setMessage(basemsg + "\n" + builder.toString());
        }

        protected void onCancelled() {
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

        /**
         * The text is pluralised by count: 1 gives "Successfully deleted 1 HIPAA signature", 2
         * gives "…signatures", and 0 gives the failure text. The list is reloaded in every case.
         */
        protected void onPostExecute(Integer result) {
            isRunning = false;
            progDialog.dismiss();
            // Nothing is shown or reloaded once the user has left the screen.
            if (getActivity() == null) return;
            StringBuilder msg = new StringBuilder();
            if (result > 0) {
                msg.append("Successfully deleted " + result + " HIPAA signature");
                if (result > 1) {
                    msg.append("s");
                }
            } else {
                msg.append("Unable to delete any HIPAA signatures");
            }
            Toast.makeText(getActivity(), msg.toString(), Toast.LENGTH_LONG).show();
            GetList = new GetListTask();
            GetList.execute(baseDatabaseObject.SEARCHBY.ALL);
        }
    }

    /**
     * Pairs the status text with the zero-based index of the item being deleted, for
     * onProgressUpdate.
     */
    private class DeleteTaskProgress {
        public String message;

        public Integer progress;

        public DeleteTaskProgress(String msg, Integer prog) {
            message = msg;
            progress = prog;
        }
    }

    /**
     * Prefixes "view_hipaas." to the current method label and forwards it with position and the
     * exception to diagnostics.DispException.
     */
    private void dispEx(String msg, Throwable ex) {
        String meth = "view_hipaas." + method;
        diagnostics.DispException(getActivity(), meth, msg, position, ex);
    }
}
