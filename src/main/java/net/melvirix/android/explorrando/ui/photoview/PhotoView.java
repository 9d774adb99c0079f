/*
 * Shows its drawable through two matrices. mBaseMatrix fits the picture, centred, into the padded
 * area, and mSuppMatrix holds the user's zoom and offset on top of it. Pinches reach onScale
 * through a ScaleGestureDetector, and finger moves reach onDrag. A fast release starts an
 * OverScroller whose frames are fed back into onDrag, and setScale jumps or animates through the
 * same paths. Each change ends in checkAndApply, which shifts mSuppMatrix to close avoidable gaps
 * and then sets the combined matrix as the image matrix.
 */
package net.melvirix.android.explorrando.ui.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.OverScroller;

/**
 * ImageView that fits its picture into the view and lets the user zoom it by pinching (1x to 3x)
 * and move it by dragging and flinging. The picture never leaves a gap at an edge it could cover.
 */
public class PhotoView extends ImageView implements IPhotoView, OnGestureListener {

    /**
     * These bound the scale in mSuppMatrix, so 1 is the fitted size; ZOOM_DURATION is in
     * milliseconds.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;
    private static final int ZOOM_DURATION = 200;

    // Fits the picture into the view; the user's zoom and moves are applied after it.
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Scratch objects reused on each call; getDisplayRect returns mRect itself, so its values
     * change with the next call.
     */
    private final Matrix mDrawMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final RectF mRect = new RectF();

    private ScaleGestureDetector mScaleDetector;
    private OverScroller mFlinger;
    private VelocityTracker mVelocityTracker;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;
    private int mTouchSlop;
    private int mMinimumVelocity;
    /**
     * The last Scroller position, so each fling frame moves the picture only by the change since
     * the frame before.
     */
    private int mFlingX;
    private int mFlingY;

    private final Runnable mFlingStep = new Runnable() {
        @Override
        public void run() {
            if (mFlinger.computeScrollOffset()) {
                // Scroller positions measure how far the picture lies left or up, so the picture
                // moves by their negative change: a step from 100 to 130 in x drags it 30 pixels
                // left.
                onDrag(mFlingX - mFlinger.getCurrX(), mFlingY - mFlinger.getCurrY());
                mFlingX = mFlinger.getCurrX();
                mFlingY = mFlinger.getCurrY();
                postOnAnimation(this);
            }
        }
    };

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With the MATRIX scale type, ImageView draws with the matrix set in checkAndApply.
        setScaleType(ScaleType.MATRIX);
        mFlinger = new OverScroller(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                PhotoView.this.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /**
     * Zooms to the given scale around the focal point (view coordinates). Before layout or before
     * an image is set, it is applied at once, without animation; a new image starts unzoomed.
     */
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        if (animate && getDrawable() != null && getWidth() > 0) {
            // Animates from the current scale; each frame rescales relative to the scale present
            // at that moment.
            postOnAnimation(new AnimatedZoom(getScale(), scale, focalX, focalY));
        } else {
            // Replaces the whole user matrix, which drops any earlier pan.
            mSuppMatrix.setScale(scale, scale, focalX, focalY);
            checkAndApply();
        }
    }

    private float getScale() {
        mSuppMatrix.getValues(mValues);
        // The user matrix is only scaled uniformly and translated, so its X scale is the zoom.
        return mValues[Matrix.MSCALE_X];
    }

    @Override
    public void onDrag(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        checkAndApply();
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        // How far the picture's left and top edges lie beyond the view's; 0 means the picture is
        // flush with the start edge.
        mFlingX = Math.round(-rect.left);
        mFlingY = Math.round(-rect.top);
        // The range is the overhang, so a picture no wider than the view gets 0..0 and cannot
        // fling sideways.
        int maxX = Math.max(0, Math.round(rect.width() - getImageWidth()));
        int maxY = Math.max(0, Math.round(rect.height() - getImageHeight()));
        // Velocities are negated because moving the picture right shrinks the overhang on the
        // left.
        mFlinger.fling(mFlingX, mFlingY, Math.round(-velocityX), Math.round(-velocityY), 0, maxX, 0, maxY);
        postOnAnimation(mFlingStep);
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        // Clamped: at 2.5x, a pinch factor of 1.5 yields 3x, so only a factor of 1.2 is applied,
        // and further spreading changes nothing.
        float target = Math.max(MIN_SCALE, Math.min(scale * scaleFactor, MAX_SCALE));
        // Scaling about the focus keeps the point under the fingers still before checkAndApply
        // adjusts the edges.
        mSuppMatrix.postScale(target / scale, target / scale, focusX, focusY);
        checkAndApply();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);
        // While the picture is zoomed or pinched, a paging parent must not take the touch.
        if (getParent() != null) {
            // Decided again on every event, so at 1x with one finger the parent can take the
            // gesture back.
            getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || ev.getPointerCount() > 1);
        }

        // Drags follow the middle of all fingers, so a second finger does not make the picture jump.
        int skip = ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
        float x = 0;
        float y = 0;
        int count = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (i != skip) {
                x += ev.getX(i);
                y += ev.getY(i);
                count++;
            }
        }
        x /= count;
        y /= count;

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFlinger.forceFinished(true);
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
                mDragging = false;
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Taking the new centre as the last point keeps the jump from fingers joining or
                // leaving out of the drag.
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                }
                float dx = x - mLastX;
                float dy = y - mLastY;
                if (!mDragging) {
                    // Small moves are ignored until the centre has moved the slop distance from
                    // where the gesture started.
                    mDragging = Math.hypot(dx, dy) >= mTouchSlop;
                }
                if (mDragging) {
                    onDrag(dx, dy);
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging && mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                    // Pixels per second, compared against the platform's minimum fling velocity.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float vx = mVelocityTracker.getXVelocity();
                    float vy = mVelocityTracker.getYVelocity();
                    if (Math.max(Math.abs(vx), Math.abs(vy)) >= mMinimumVelocity) {
                        onFling(x, y, vx, vy);
                    }
                }
                // Falls through to drop the tracker.
            case MotionEvent.ACTION_CANCEL:
                // Also reached from ACTION_UP, so the tracker is released however the gesture
                // ends.
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                break;
        }
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor may set an image before this class's fields exist.
        if (mSuppMatrix != null) {
            // A new picture starts at 1x, centred.
            mSuppMatrix.reset();
            updateBaseMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size refits the base matrix but keeps the user's zoom; checkAndApply then
        // repositions the picture within the new bounds.
        updateBaseMatrix();
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        mBaseMatrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // CENTER keeps the aspect ratio and fits the whole picture: 2000×1000 in a 1000×1000
            // area becomes 1000×500, with 250 pixels above and below.
            mBaseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getImageWidth(), getImageHeight()), Matrix.ScaleToFit.CENTER);
        }
        checkAndApply();
    }

    private int getImageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getImageHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    // Where the picture lies with the current matrices, or null without a picture or a size.
    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || getImageWidth() <= 0 || getImageHeight() <= 0) {
            return null;
        }
        // Base first, then user, in the same order as checkAndApply.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        mRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mDrawMatrix.mapRect(mRect);
        return mRect;
    }

    // Centres a picture smaller than the view and closes gaps at the edges of a larger one, then
    // shows it.
    private void checkAndApply() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            // The shift goes into the user matrix itself, so later drags and scales start from the
            // corrected position.
            mSuppMatrix.postTranslate(offset(rect.left, rect.right, getImageWidth()),
                    offset(rect.top, rect.bottom, getImageHeight()));
        }
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDrawMatrix);
    }

    private static float offset(float start, float end, int size) {
        // A picture no larger than the view is centred: 600 wide in 1000, starting at 100, moves
        // by (1000 - 600) / 2 - 100 = 100.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    private class AnimatedZoom implements Runnable {
        private final float mFrom;
        private final float mTo;
        private final float mFocalX;
        private final float mFocalY;
        private final long mStart = AnimationUtils.currentAnimationTimeMillis();

        AnimatedZoom(float from, float to, float focalX, float focalY) {
            mFrom = from;
            mTo = to;
            mFocalX = focalX;
            mFocalY = focalY;
        }

        @Override
        public void run() {
            // t runs from 0 to 1 over the duration and stops at 1, so the last frame asks for the
            // target scale.
            float t = Math.min(1f, (AnimationUtils.currentAnimationTimeMillis() - mStart) / (float) ZOOM_DURATION);
            // onScale multiplies, so this passes the factor from the present scale to the
            // interpolated one: halfway from 1 to 3, the scale asked for is 2.
            onScale((mFrom + (mTo - mFrom) * t) / getScale(), mFocalX, mFocalY);
            if (t < 1f) {
                postOnAnimation(this);
            }
        }
    }
}
