package com.gartalin.rxpad.maint;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.dialogs;

/**
 * Shows four tabs of stored data, one fragment each, plus a menu action that counts the records in
 * each table.
 */
public class dataviewer extends Activity {
	private Integer currentTab;
	private ViewPager viewPager;
	private baseDatabaseObject RxDb;
	private ProgressDialog progDialog;
	private ShowTotalsClass ShowTotals;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dataviewer_main);
		this.viewPager = (ViewPager)findViewById(R.id.pager);
		
		dialogs.SharedData.activity = dataviewer.this;
		
		//
		// Set up tabs for data types
		//
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle("Data Viewer");
		
		ActionBar.Tab tab = actionBar.newTab();
		tab.setText("Scripts");
		tab.setTabListener(new MyTabListener<dv_scriptsTab>
			(this, "Scripts", dv_scriptsTab.class));
		// Adding the tab as selected calls onTabSelected immediately, which creates the Scripts
		// fragment during onCreate.
		actionBar.addTab(tab, true);

		tab = actionBar.newTab();
		tab.setText("Patients");
		tab.setTabListener(new MyTabListener<dv_patientsTab>
			(this, "Patients", dv_patientsTab.class));
		actionBar.addTab(tab);

		tab = actionBar.newTab();
		tab.setText("Delivery Signatures");
		tab.setTabListener(new MyTabListener<dv_sigsTab>
			(this, "Delivery Signatures", dv_sigsTab.class));
		actionBar.addTab(tab);

		tab = actionBar.newTab();
		tab.setText("HIPAA Signatures");
		tab.setTabListener(new MyTabListener<dv_hipaasTab>
			(this, "HIPAA Signatures", dv_hipaasTab.class));
		actionBar.addTab(tab);

		// The tab index retained across a configuration change. It is null on a fresh start.
		currentTab = (Integer) getLastNonConfigurationInstance();
		if (currentTab != null) {
			// This runs after all four tabs exist, so the retained index 0-3 is in range.
			actionBar.setSelectedNavigationItem(currentTab);
		}
		
		setResult(RESULT_OK);
    }
    @Override
    public void onResume() {
    	super.onResume();
    	// Set up for error popup for diagnostics
    	new diagnostics.SharedData();
    	// The shared activities are reset on every resume because other screens, such as cleaner,
    	// overwrite them with themselves.
    	diagnostics.SharedData.activity = dataviewer.this;
    	
    	new dialogs.SharedData();
    	dialogs.SharedData.activity = dataviewer.this;
    }
    /**
     * (non-Javadoc)
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Only the tab position is kept here; the tab listeners take over the fragments the
    	// fragment manager restores. The totals task is not carried over.
    	return currentTab;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dataviewer, menu);
		
		//
		// Set up menu options
		//
		MenuItem menuItem;

	    menuItem = menu.findItem(R.id.dvm_totals);
	    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// A new task is made on each tap, since an AsyncTask can be executed only once.
				ShowTotals = new ShowTotalsClass();
				progDialog = ProgressDialog.show(
					dataviewer.this, "Counting...",
					"Getting counts of databases...");
				progDialog.setCancelable(true);
				progDialog.setCanceledOnTouchOutside(true);
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Back or an outside touch cancels the count. onCancelled then runs
						// instead of onPostExecute.
						ShowTotals.cancel(true);
					}
				});
				ShowTotals.execute(Integer.valueOf(0));
				return true;
			}
	    });
		return true;
	}
    /**
     * Each tab owns one fragment. It is created on first selection, then detached and re-attached
     * rather than recreated.
     */
    private class MyTabListener<T extends Fragment> implements ActionBar.TabListener {
        private Fragment mFragment;
        private final Activity mActivity;
        private final String mTag;
        private final Class<T> mClass;

        /** Constructor used each time a new tab is created.
          * @param activity  The host Activity, used to instantiate the fragment
          * @param tag  The identifier tag for the fragment
          * @param clz  The fragment's Class, used to instantiate the fragment
          */
        public MyTabListener(Activity activity, String tag, Class<T> clz) {
            mActivity = activity;
            mTag = tag;
            mClass = clz;
            // A fragment restored from a previous instance, as after a rotation, is taken over
            // rather than added again, and starts detached like any unselected tab.
            mFragment = mActivity.getFragmentManager().findFragmentByTag(mTag);
            if (mFragment != null && !mFragment.isDetached()) {
                mActivity.getFragmentManager().beginTransaction().detach(mFragment).commit();
            }
        }

        /* The following are each of the ActionBar.TabListener callbacks */

        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Check if the fragment is already initialized
            if (mFragment == null) {
                // If not, instantiate and add it to the activity
                mFragment = Fragment.instantiate(mActivity, mClass.getName());
                // The fragment goes into the activity's root content view, tagged with the tab
                // name.
                ft.add(android.R.id.content, mFragment, mTag);
            } else {
                // If it exists, simply attach it in order to show it
                ft.attach(mFragment);
            }
            // Kept current so onRetainNonConfigurationInstance returns the visible tab.
            currentTab = tab.getPosition();
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        	if (mFragment != null) {
                // Detach the fragment, because another one is being attached
                ft.detach(mFragment);
            }
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // User selected the already selected tab. Usually do nothing.
        }
    }
	//
	// AsyncTask ShowTotalsClass
	//
	private class ShowTotalsClass extends AsyncTask<Integer, String, String> {
		@Override
		protected String doInBackground(Integer... params) {
			publishProgress("Counting totals.\nPlease wait");
			
			// Held in a field so onCancelled can close it if the count is cancelled.
			RxDb = baseDatabaseObject.GetDatabase(dataviewer.this);
			try {
				return "The database currently has:\n" +
					RxDb.GetRxCount() + " Script(s)\n" +
					RxDb.GetPatCount() + " Patient(s)\n" +
					RxDb.GetSigCount() + " Script Signature(s)\n" +
					RxDb.GetHipaaCount() + " HIPAA Signature(s)";
			} catch (Exception e) {
				diagnostics.DispException(
						dataviewer.this, "dataViewer.ShowTotals",
						e.toString(), "", e);
			} finally {
				try { RxDb.Close(); } catch (Exception ignore) { }
			}
			// Reached only after a count failed and the error was shown.
			return "Nothing found";
		}
		protected void onProgressUpdate(String... Msg) {
			StringBuilder progMsg = new StringBuilder();
			for (String msg : Msg) {
				progMsg.append(msg);
			}
			progDialog.setMessage(progMsg.toString());
		}
		protected void onCancelled() {
			progDialog.dismiss();
			try {
				RxDb.Close();
			} catch (Exception ignore) { }
		}
		protected void onPostExecute(String summaryMsg) {
			progDialog.dismiss();
			diagnostics.DispMsgDialog(
				dataviewer.this, "Database Totals",
				summaryMsg);
		}
	}
}
