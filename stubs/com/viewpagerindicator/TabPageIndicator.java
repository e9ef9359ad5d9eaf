/*
 * Small working replacement for ViewPagerIndicator's TabPageIndicator (the served 2.4.1 apklib
 * has no setTruncateTabText). One tab per page of the bound support ViewPager, titled by the
 * adapter's getPageTitle and sharing the width equally; tapping a tab selects its page; the
 * current tab is bold and underlined. With truncation on (the default) a title that does not fit
 * ends in an ellipsis, with it off the title wraps onto more lines. Usable from XML.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    private static final int SELECTED_COLOR = 0xFF33B5E5;

    private ViewPager mViewPager;
    private boolean mTruncateTabText = true;

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
    }

    public void setTruncateTabText(boolean truncate) {
        mTruncateTabText = truncate;
        for (int i = 0; i < getChildCount(); i++) {
            applyTruncation((TextView) getChildAt(i));
        }
    }

    /** Binds the pager: the tabs are made from its adapter and this follows its page changes. */
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        mViewPager.setOnPageChangeListener(this);
        removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            addTab(i, adapter.getPageTitle(i));
        }
        selectTab(mViewPager.getCurrentItem());
    }

    private void addTab(final int index, CharSequence title) {
        TabView tab = new TabView(getContext());
        tab.setText(title);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(index);
                selectTab(index);
            }
        });
        applyTruncation(tab);
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    private void applyTruncation(TextView tab) {
        tab.setSingleLine(mTruncateTabText);
        tab.setEllipsize(mTruncateTabText ? TextUtils.TruncateAt.END : null);
    }

    private void selectTab(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == index);
            tab.setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /** A tab: its title, underlined while selected. */
    private static class TabView extends TextView {

        private final Paint mPaint = new Paint();
        private final int mPadding;
        private final int mUnderlineHeight;

        TabView(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            mPadding = (int) (12 * density + 0.5f);
            mUnderlineHeight = (int) (3 * density + 0.5f);
            mPaint.setColor(SELECTED_COLOR);
            setGravity(Gravity.CENTER);
            setPadding(mPadding, mPadding, mPadding, mPadding);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (isSelected()) {
                canvas.drawRect(0, getHeight() - mUnderlineHeight, getWidth(), getHeight(), mPaint);
            }
        }
    }
}
