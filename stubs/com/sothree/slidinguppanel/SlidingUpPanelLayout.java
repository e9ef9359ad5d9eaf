/*
 * Small working replacement for SlidingUpPanelLayout (the served 3.0.0 lacks setShadowDrawable,
 * collapsePane and the three-method PanelSlideListener). From XML it takes exactly two children:
 * the main content, then the panel. Collapsed, the panel shows its top panelHeight pixels at the
 * bottom (the main content fills the rest); expanded, it shows all of its measured height.
 * Dragging the drag view (or the panel, when none is set) moves the panel and on release it
 * settles to the nearer state; tapping the drag view expands or collapses it. With sliding
 * disabled the user cannot move it. No custom XML attributes: the callers set everything in code.
 */
package com.sothree.slidinguppanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingUpPanelLayout extends ViewGroup {

    private static final int DEFAULT_PANEL_HEIGHT_DP = 48;
    private static final int SHADOW_HEIGHT_DP = 4;

    private int mPanelHeight;
    private final int mShadowHeight;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private Drawable mShadowDrawable;
    private View mDragView;
    private boolean mSlidingEnabled = true;
    private PanelSlideListener mPanelSlideListener;

    /** 0 collapsed, 1 expanded. */
    private float mSlideOffset;
    private boolean mExpanded;

    private float mDownX;
    private float mDownY;
    private float mDownOffset;
    private boolean mDownOnDragView;
    private boolean mDragging;
    private VelocityTracker mVelocityTracker;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        mPanelHeight = (int) (DEFAULT_PANEL_HEIGHT_DP * density + 0.5f);
        mShadowHeight = (int) (SHADOW_HEIGHT_DP * density + 0.5f);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setShadowDrawable(Drawable drawable) {
        mShadowDrawable = drawable;
        invalidate();
    }

    public void setDragView(View dragView) {
        if (mDragView != null) {
            mDragView.setOnClickListener(null);
        }
        mDragView = dragView;
        if (mDragView != null) {
            mDragView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSlidingEnabled) {
                        settle(!mExpanded);
                    }
                }
            });
        }
    }

    public void setPanelHeight(int height) {
        mPanelHeight = height;
        requestLayout();
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    /** Collapses the panel; true as it is then collapsed. */
    public boolean collapsePane() {
        settle(false);
        return true;
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int getSlideRange() {
        View panel = getPanel();
        return panel == null ? 0 : Math.max(0, panel.getMeasuredHeight() - mPanelHeight);
    }

    private int getPanelTop(float slideOffset) {
        return getHeight() - getPaddingBottom() - mPanelHeight - (int) (getSlideRange() * slideOffset);
    }

    private void setSlideOffset(float slideOffset) {
        float old = mSlideOffset;
        mSlideOffset = Math.max(0f, Math.min(1f, slideOffset));
        View panel = getPanel();
        if (panel == null || mSlideOffset == old) {
            return;
        }
        panel.offsetTopAndBottom(getPanelTop(mSlideOffset) - panel.getTop());
        invalidate();
        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelSlide(panel, mSlideOffset);
        }
    }

    /** Moves the panel to its expanded or collapsed place and tells the listener of a change. */
    private void settle(boolean expanded) {
        // The panel jumps to its place in one step here, with no animation, so onPanelSlide is
        // called at most once, with exactly 0 or 1. The library instead slides the panel there
        // over several frames.
        setSlideOffset(expanded ? 1f : 0f);
        if (expanded != mExpanded) {
            mExpanded = expanded;
            View panel = getPanel();
            if (mPanelSlideListener != null && panel != null) {
                if (expanded) {
                    mPanelSlideListener.onPanelExpanded(panel);
                } else {
                    mPanelSlideListener.onPanelCollapsed(panel);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() != 2) {
            throw new IllegalStateException("SlidingUpPanelLayout needs two children: the main content, then the panel");
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);

        getChildAt(0).measure(childWidthSpec,
                MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight - mPanelHeight), MeasureSpec.EXACTLY));

        View panel = getChildAt(1);
        int panelHeightSpec;
        LayoutParams params = panel.getLayoutParams();
        if (params.height == LayoutParams.WRAP_CONTENT) {
            panelHeightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST);
        } else if (params.height == LayoutParams.MATCH_PARENT) {
            panelHeightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY);
        } else {
            panelHeightSpec = MeasureSpec.makeMeasureSpec(Math.min(params.height, innerHeight), MeasureSpec.EXACTLY);
        }
        panel.measure(childWidthSpec, panelHeightSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View main = getChildAt(0);
        main.layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + main.getMeasuredWidth(), getPaddingTop() + main.getMeasuredHeight());
        View panel = getChildAt(1);
        int top = getPanelTop(mSlideOffset);
        panel.layout(getPaddingLeft(), top, getPaddingLeft() + panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Only the shadow is drawn above the panel here; the main content is never dimmed, unlike
        // the library, which draws a fade colour over the main content as the panel slides up.
        super.dispatchDraw(canvas);
        View panel = getPanel();
        if (mShadowDrawable != null && panel != null && panel.getTop() < getHeight() - getPaddingBottom()) {
            mShadowDrawable.setBounds(panel.getLeft(), panel.getTop() - mShadowHeight, panel.getRight(), panel.getTop());
            mShadowDrawable.draw(canvas);
        }
    }

    private boolean isDragViewUnder(float x, float y) {
        View dragView = mDragView != null ? mDragView : getPanel();
        if (dragView == null || dragView.getVisibility() != VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        dragView.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(dragView, rect);
        return rect.contains((int) x, (int) y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled || getPanel() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                return mDownOnDragView && checkDragStart(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled || getPanel() == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return mDownOnDragView;
            case MotionEvent.ACTION_MOVE:
                if (mDownOnDragView && (mDragging || checkDragStart(ev))) {
                    mVelocityTracker.addMovement(ev);
                    int range = getSlideRange();
                    if (range > 0) {
                        setSlideOffset(mDownOffset + (mDownY - ev.getY()) / range);
                    }
                }
                return mDownOnDragView;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityY = mVelocityTracker.getYVelocity();
                    mDragging = false;
                    // A fling goes its way, otherwise the nearer state wins.
                    settle(Math.abs(velocityY) > mMinFlingVelocity ? velocityY < 0 : mSlideOffset >= 0.5f);
                }
                mDownOnDragView = false;
                return true;
            default:
                return mDownOnDragView;
        }
    }

    private void startGesture(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mDownOffset = mSlideOffset;
        mDownOnDragView = isDragViewUnder(mDownX, mDownY);
        mDragging = false;
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.clear();
        mVelocityTracker.addMovement(ev);
    }

    private boolean checkDragStart(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        if (dy > mTouchSlop && dy > dx) {
            mDragging = true;
            mDownY = ev.getY();
            mDownOffset = mSlideOffset;
        }
        return mDragging;
    }

    public interface PanelSlideListener {

        /** slideOffset: 0 collapsed, 1 expanded. */
        void onPanelSlide(View panel, float slideOffset);

        void onPanelExpanded(View panel);

        void onPanelCollapsed(View panel);
    }
}
