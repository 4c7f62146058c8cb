package com.gartalin.rxpad.delivery;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.dialogs;
import com.gartalin.rxpad.preferences.preferences;

/**
 * Search screen with one tab per search mode, each hosting a search fragment. The selected tab is
 * kept across configuration changes.
 */
public class search extends Activity {

	private ViewPager viewPager;

	private Integer currentTab;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		preferences.setStyle(this);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_search);

		viewPager = (ViewPager) findViewById(R.id.pager);

		// Set up the action bar.
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setSubtitle("Search for Scripts To Deliver");

		ActionBar.Tab tab = actionBar.newTab();
		tab.setText("By Script Number");
		tab.setTabListener(new MyTabListener<>(this, "Script", sr_scriptTab.class));
		// Passing true selects this tab, so its fragment is created first.
		actionBar.addTab(tab, true);

		tab = actionBar.newTab();
		tab.setText("By Phone Number");
		tab.setTabListener(new MyTabListener<>(this, "Phone", sr_phoneTab.class));
		actionBar.addTab(tab);

		tab = actionBar.newTab();
		tab.setText("By LTCF");
		tab.setTabListener(new MyTabListener<>(this, "LTCF", sr_ltcfTab.class));
		actionBar.addTab(tab);

		// Null on first launch. After a configuration change it is the tab index returned by
		// onRetainNonConfigurationInstance.
		currentTab = (Integer) getLastNonConfigurationInstance();
		if (currentTab != null) {
			actionBar.setSelectedNavigationItem(currentTab);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		new diagnostics.SharedData();
		diagnostics.SharedData.activity = this;
		new dialogs.SharedData();
		dialogs.SharedData.activity = this;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return currentTab;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * rootView must contain R.id.search_text. If showSoftInput reports failure, the keyboard is
	 * toggled instead.
	 */
	static void OpenKeyboard(Context context, View rootView) {
		final EditText txtSearch = (EditText) rootView.findViewById(R.id.search_text);
		txtSearch.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (!imm.showSoftInput(txtSearch, InputMethodManager.SHOW_FORCED)) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	static void CloseKeyboard(Context context, View rootView) {
		final EditText txtSearch = (EditText) rootView.findViewById(R.id.search_text);
		txtSearch.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
	}

	/**
	 * Creates its fragment on first selection and then only attaches or detaches it, so the
	 * fragment instance is reused. A fragment the framework restored after recreation is taken
	 * over, detached until its tab is selected.
	 */
	private class MyTabListener<T extends Fragment> implements ActionBar.TabListener {
		private Fragment mFragment;
		private final Activity mActivity;
		private final String mTag;
		private final Class<T> mClass;

		public MyTabListener(Activity activity, String tag, Class<T> cls) {
			mActivity = activity;
			mTag = tag;
			mClass = cls;
			mFragment = activity.getFragmentManager().findFragmentByTag(tag);
			if (mFragment != null && !mFragment.isDetached())
				activity.getFragmentManager().beginTransaction().detach(mFragment).commit();
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// Check if the fragment is already initialized
			if (mFragment == null) {
				// If not, instantiate and add it to the activity
				mFragment = Fragment.instantiate(mActivity, mClass.getName());
				// Added to android.R.id.content, not to viewPager.
				ft.add(android.R.id.content, mFragment, mTag);
			} else {
				// If it exists, simply attach it in order to show it
				ft.attach(mFragment);
			}

			// Recorded so the tab can be restored after recreation.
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
}
