package it.telsaro.junno.components;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager of a home row that tells its CustomTouchListener (may be null) when a finger goes down
 * on it and when it lifts.
 */
public class CustomViewPager extends ViewPager {

	private CustomTouchListener mTouchListener;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCustomTouchListener(CustomTouchListener touchListener) {
		mTouchListener = touchListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mTouchListener != null) {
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
		return super.dispatchTouchEvent(ev);
	}
}
