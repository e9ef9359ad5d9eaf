/*
 * Base for the app's fragments. Each instance gets its own MyActionBar, which is written to the
 * instance-state bundle under "actionBar" and read back from it, and onFragmentResume is an empty
 * hook that subclasses can override.
 */
package it.telsaro.junno.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.telsaro.junno.model.MyActionBar;

public class BaseFragment extends Fragment
{

	/** The Action Bar */
	private MyActionBar mActionBar;

	/** Default Constructor */
	public BaseFragment() {
		super();
		setFragmentActionBar(new MyActionBar());
	}


	/** Returns the Action Bar for this fragment */
	public MyActionBar getFragmentActionBar() {
		return mActionBar;
	}

	/** Sets the Action Bar for this fragment */
	public void setFragmentActionBar(MyActionBar mActionBar) {
		this.mActionBar = mActionBar;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (savedInstanceState != null)
		{
			// Replaces the bar made in the constructor with the one saved by onSaveInstanceState,
			// so a recreated fragment keeps its bar state.
			setFragmentActionBar((MyActionBar) savedInstanceState.getSerializable("actionBar"));
		}

		if (view != null)
		{
			// A clickable root consumes the touches it receives instead of letting them reach
			// views behind it.
			view.setClickable(true);
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("actionBar", getFragmentActionBar());
		super.onSaveInstanceState(outState);
	}

	@Override
    public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	public void onFragmentResume(){}
}
