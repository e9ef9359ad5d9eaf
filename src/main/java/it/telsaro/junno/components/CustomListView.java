/*
 * Reports the start and end of each touch gesture on the list to an optional CustomTouchListener,
 * then lets ListView handle the event as usual. The listener is set after construction; while it
 * is null, touches pass straight through.
 */
package it.telsaro.junno.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that tells its CustomTouchListener about every touch on it, also those its rows take.
 */
public class CustomListView extends ListView {

	private CustomTouchListener mTouchListener;

	public CustomListView(Context context) {
		super(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCustomListViewTouchListener(CustomTouchListener touchListener) {
		mTouchListener = touchListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mTouchListener != null) {
			// Both ACTION_UP and ACTION_CANCEL end the gesture, so a cancelled touch still reaches
			// onActionUp. Moves and extra pointers are not reported.
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mTouchListener.onActionDown();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mTouchListener.onActionUp();
					break;
			}
		}
		// The event reaches ListView whether or not a listener is set, so scrolling and row clicks
		// behave as normal.
		return super.dispatchTouchEvent(ev);
	}
}
