/*
 * Lays its adapter's pages side by side, page i at x = i × width, and shows one page by setting
 * its own horizontal scroll offset. While a finger drags, the touch handlers move that offset. On
 * release, snapToScreen starts a Scroller toward a page, and mScrollStep, posted each animation
 * frame, applies the Scroller's position. When the Scroller has finished, mScrollStep commits
 * mNextScreen as mCurrentScreen. The indicator hears each offset change through onScrollChanged
 * and each committed page through notifySwitched. Pages are built only in setAdapter.
 */
package net.melvirix.android.explorrando.ui.flow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

/**
 * Horizontally paging view over an Adapter: one page per item, each as wide and high as this view.
 * Pages change by dragging, flinging, scrollNext() and scrollPrevious(). A FlowIndicator set with
 * setFlowIndicator hears every scroll and every page reached.
 */
public class ViewFlow extends ViewGroup {

    /**
     * Told which page is in view once a scroll has settled on it.
     */
    public interface ViewSwitchListener {
        void onSwitched(View view, int position);
    }

    private Adapter mAdapter;
    private FlowIndicator mIndicator;
    /**
     * mNextScreen is the target of a running snap, or -1 when none is pending; mScrollStep commits
     * a page only when it is set.
     */
    private int mCurrentScreen = 0;
    private int mNextScreen = -1;

    private final Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    /**
     * The X value is reset after each drag step, so each move applies only the change since the
     * previous event.
     */
    private float mLastMotionX;
    private float mLastMotionY;
    private boolean mDragging = false;
    /**
     * The slop is how far a finger must move before a drag starts; the velocities are in pixels
     * per second.
     */
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;

    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            // Runs once per frame while the Scroller moves; the first frame after it finishes
            // commits the pending page.
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), 0);
                postOnAnimation(this);
            } else if (mNextScreen >= 0) {
                mCurrentScreen = mNextScreen;
                mNextScreen = -1;
                notifySwitched();
            }
        }
    };

    public ViewFlow(Context context) {
        this(context, null);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Builds one child per item of the adapter and shows the first one.
     */
    public void setAdapter(Adapter adapter) {
        // After stopping the Scroller and clearing mNextScreen, a still-posted mScrollStep cannot
        // commit an index from the old adapter.
        mScroller.forceFinished(true);
        removeAllViews();
        mAdapter = adapter;
        mCurrentScreen = 0;
        mNextScreen = -1;
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // Each view is built without a convert view and added in adapter order, so child
                // index equals adapter position.
                addView(mAdapter.getView(i, null, this));
            }
        }
        scrollTo(0, 0);
        // Reports page 0 only when the adapter has at least one item.
        notifySwitched();
    }

    public void setFlowIndicator(FlowIndicator flowIndicator) {
        mIndicator = flowIndicator;
        // The indicator gets the flow before the first page report, so it can read the flow's
        // width and child count.
        mIndicator.setViewFlow(this);
        notifySwitched();
    }

    public void scrollNext() {
        // snapToScreen clamps the target, so scrollNext on the last page scrolls back to that same
        // page.
        snapToScreen(mCurrentScreen + 1);
    }

    public void scrollPrevious() {
        snapToScreen(mCurrentScreen - 1);
    }

    // The indicator only hears of a page when there is one.
    private void notifySwitched() {
        if (mIndicator != null && mCurrentScreen < getChildCount()) {
            mIndicator.onSwitched(getChildAt(mCurrentScreen), mCurrentScreen);
        }
    }

    private void snapToScreen(int screen) {
        if (getChildCount() == 0) {
            return;
        }
        // With 4 pages, a target of -1 becomes 0 and a target of 5 becomes 3.
        screen = Math.max(0, Math.min(screen, getChildCount() - 1));
        mNextScreen = screen;
        mScroller.forceFinished(true);
        // The distance is measured from the current offset, so a snap continues from where the
        // view is: at offset 250 in a 400-pixel view, a snap to page 1 scrolls 150.
        mScroller.startScroll(getScrollX(), 0, screen * getWidth() - getScrollX(), 0);
        // Removing before posting keeps a single step loop running.
        removeCallbacks(mScrollStep);
        postOnAnimation(mScrollStep);
    }

    // After a drag: a fling goes on to the page it heads for, else the page covering most of the
    // view is shown.
    private void snapAfterDrag(float velocity) {
        int width = getWidth();
        // Before layout there is no width to divide by, so the current page is kept.
        if (width <= 0) {
            snapToScreen(mCurrentScreen);
        } else if (velocity > mMinimumVelocity) {
            snapToScreen(getScrollX() / width);
        } else if (velocity < -mMinimumVelocity) {
            // Moving left rounds up: (500 + 399) / 400 gives page 2, while an offset exactly on a
            // page, such as 800, stays on page 2.
            snapToScreen((getScrollX() + width - 1) / width);
        } else {
            // A slow release goes to the nearest page: (500 + 200) / 400 gives 1, and offset 600
            // gives 2.
            snapToScreen((getScrollX() + width / 2) / width);
        }
    }

    @Override
    protected void onScrollChanged(int h, int v, int oldh, int oldv) {
        super.onScrollChanged(h, v, oldh, oldv);
        if (mIndicator != null) {
            // Drags, snap frames and layout re-alignment all pass through here.
            mIndicator.onScrolled(h, v, oldh, oldv);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child is measured at exactly the flow's width, so one page fills the view.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // Height is the tallest child, capped by an AT_MOST spec or replaced by an EXACTLY
            // one.
            height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                    ? MeasureSpec.getSize(heightMeasureSpec)
                    : Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Re-aligns the offset to the current page, for example after a size change. It is skipped
        // during a drag or a snap so that neither is cut short.
        if (mScroller.isFinished() && !mDragging) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                // A touch during a settling scroll takes it over.
                mDragging = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mLastMotionX);
                // A drag starts only once the finger passes the slop and moves more across than up
                // or down, so vertical gestures stay with the children.
                if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mLastMotionY)) {
                    mDragging = true;
                    mLastMotionX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // Returning true passes the rest of the gesture to onTouchEvent instead of the children.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages the touch is declined and goes elsewhere.
        if (getChildCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a settling scroll where it is.
                mScroller.forceFinished(true);
                removeCallbacks(mScrollStep);
                // Drops the pending page so that the stopped scroll does not commit it.
                mNextScreen = -1;
                mLastMotionX = ev.getX();
                mDragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    // With 3 pages 400 wide, the offset stays within 0..800.
                    int maxScroll = (getChildCount() - 1) * getWidth();
                    // A finger moving left raises the offset, so the content follows the finger.
                    int x = Math.round(getScrollX() + mLastMotionX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
                    mLastMotionX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Pixels per second, capped at the platform maximum fling velocity.
                mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                snapAfterDrag(mVelocityTracker.getXVelocity());
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture goes to the nearest page, as a slow release would.
                snapAfterDrag(0);
                endDrag();
                break;
        }
        return true;
    }

    private void endDrag() {
        mDragging = false;
        // The tracker is recycled after each gesture; the next touch obtains a new one.
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }
}
