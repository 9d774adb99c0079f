/*
 * Draws a dimmed overlay with a ring around a target, and lays out the title, the text and the OK
 * button on the half of the view away from that target. The Builder creates the view, optionally
 * with a themed context, copies its settings in, adds it at full size to the activity's content
 * frame and shows it. setTarget then places the ring and triggers a new layout and a redraw.
 * Targets report screen coordinates, which getTargetPoint turns into local ones for onLayout,
 * onDraw and onTouchEvent alike.
 */
package net.melvirix.android.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melvirix.android.showcaseview.targets.Target;

/**
 * A help view laid over the activity's content: it dims the screen except for a circle around
 * its target and shows a title, a text and, unless hidden, an OK button. Hiding leaves it
 * attached but gone, so it can be shown again with another target and text. Touches inside the
 * circle reach the target.
 */
public class ShowcaseView extends FrameLayout {
    /**
     * Ring radius in dp; getRadius multiplies it by the display density and the scale multiplier.
     */
    private static final float RADIUS_DP = 94;
    /**
     * ARGB black with alpha 0xDD. It fills the whole view when there is no target, and everything
     * outside the ring when there is one.
     */
    private static final int DIM_COLOR = 0xDD000000;

    private final LinearLayout mBlock;
    private final TextView mTitle;
    private final TextView mText;
    private final Button mButton;
    private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    private Target mTarget;
    private float mScaleMultiplier = 1f;
    private boolean mHideOnTouchOutside = false;
    private OnShowcaseEventListener mListener;

    private ShowcaseView(Context context) {
        super(context);
        // FrameLayout skips onDraw by default; without this line neither the dim nor the ring
        // would be drawn.
        setWillNotDraw(false);
        mDensity = getResources().getDisplayMetrics().density;
        // 16 dp in pixels; at density 2 this is 32 px, and the cast truncates any fraction.
        int padding = (int) (16 * mDensity);

        mDimPaint.setColor(DIM_COLOR);
        mCirclePaint.setColor(Color.WHITE);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        // The ring is a 3 dp outline, not a filled disc, so the target stays visible inside it.
        mCirclePaint.setStrokeWidth(3 * mDensity);

        mBlock = new LinearLayout(context);
        mBlock.setOrientation(LinearLayout.VERTICAL);
        mBlock.setPadding(padding, padding, padding, padding);
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTextSize(24);
        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setTextSize(16);
        mButton = new Button(context);
        mButton.setText(android.R.string.ok);
        // The button goes through hide, so the listener hears about it as it would for any other
        // hide.
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        mBlock.addView(mTitle);
        mBlock.addView(mText);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        mBlock.addView(mButton, buttonParams);
        // The centred gravity applies only while there is no target; onLayout replaces it on each
        // pass.
        addView(mBlock, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));
    }

    /**
     * requestLayout is needed because onLayout picks the text block's side from the target's
     * position; invalidate redraws the hole.
     */
    public void setTarget(Target target) {
        mTarget = target;
        requestLayout();
        invalidate();
    }

    public void setContentTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setContentText(CharSequence text) {
        mText.setText(text);
    }

    /**
     * Affects only the ring and the touch-through area; the side the texts go to does not change.
     */
    public void setScaleMultiplier(float scaleMultiplier) {
        mScaleMultiplier = scaleMultiplier;
        invalidate();
    }

    /**
     * GONE takes the button out of the layout. The view can then hide only through
     * hideOnTouchOutside or a direct call to hide.
     */
    public void hideButton() {
        mButton.setVisibility(GONE);
    }

    /**
     * False after hide, because hide sets GONE; the view stays attached to the content frame all
     * the same.
     */
    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
        if (mListener != null) {
            mListener.onShowcaseViewShow(this);
        }
    }

    /**
     * onShowcaseViewHide runs while the view is still visible and onShowcaseViewDidHide runs after
     * it is gone, so the second callback can set a new target and call show again.
     */
    public void hide() {
        if (mListener != null) {
            mListener.onShowcaseViewHide(this);
        }
        setVisibility(GONE);
        if (mListener != null) {
            mListener.onShowcaseViewDidHide(this);
        }
    }

    /** The target's centre in this view's coordinates, or null without a target. */
    private Point getTargetPoint() {
        if (mTarget == null) {
            return null;
        }
        // Both the target point and this view's origin are screen positions, so subtracting them
        // gives local coordinates; a target at (200, 500) in a view whose origin is (0, 75)
        // becomes (200, 425).
        Point point = mTarget.getPoint();
        int[] location = new int[2];
        getLocationOnScreen(location);
        return new Point(point.x - location[0], point.y - location[1]);
    }

    private float getRadius() {
        // At density 2 and multiplier 1.5 this is 94 * 2 * 1.5 = 282 px.
        return RADIUS_DP * mDensity * mScaleMultiplier;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The texts go to the half of the screen away from the target.
        Point point = getTargetPoint();
        ((LayoutParams) mBlock.getLayoutParams()).gravity = point == null ? Gravity.CENTER_VERTICAL
                : point.y < (bottom - top) / 2 ? Gravity.BOTTOM : Gravity.TOP;
        // Comes after the gravity change so the FrameLayout places the block with the new gravity
        // in this same pass. In a view 1000 px high, a target at y 300 puts the block at the
        // bottom, and a target at y 500 or lower puts it at the top.
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Point point = getTargetPoint();
        if (point == null) {
            // With no target, the whole view is dimmed and no ring is drawn.
            canvas.drawColor(DIM_COLOR);
            return;
        }
        Path outside = new Path();
        outside.addCircle(point.x, point.y, getRadius(), Path.Direction.CW);
        // INVERSE_WINDING fills everything outside the circle, which leaves the inside of the ring
        // undimmed.
        outside.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(outside, mDimPaint);
        canvas.drawCircle(point.x, point.y, getRadius(), mCirclePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Point point = getTargetPoint();
        // Returning false inside the ring declines the touch, so it passes on to the content
        // beneath and the highlighted target stays usable.
        if (point != null && Math.hypot(event.getX() - point.x, event.getY() - point.y) < getRadius()) {
            return false;
        }
        // Only the finger lift hides the view, so a touch outside the ring ends the showcase once,
        // when it completes.
        if (mHideOnTouchOutside && event.getAction() == MotionEvent.ACTION_UP) {
            hide();
        }
        // Every touch outside the ring is consumed, even one that does not hide the view, so the
        // covered content never reacts to it.
        return true;
    }

    public static class Builder {
        private final Activity mActivity;
        private CharSequence mTitle;
        private CharSequence mText;
        private int mStyle = 0;
        private boolean mHideOnTouchOutside = false;
        private OnShowcaseEventListener mListener;

        /** The second argument (the library's "new style" flag) has no effect here. */
        public Builder(Activity activity, boolean newStyle) {
            mActivity = activity;
        }

        public Builder setContentTitle(int resId) {
            mTitle = mActivity.getString(resId);
            return this;
        }

        public Builder setContentText(int resId) {
            mText = mActivity.getString(resId);
            return this;
        }

        /** The style is the theme of the view's children. */
        public Builder setStyle(int style) {
            mStyle = style;
            return this;
        }

        public Builder hideOnTouchOutside() {
            mHideOnTouchOutside = true;
            return this;
        }

        public Builder setShowcaseEventListener(OnShowcaseEventListener listener) {
            mListener = listener;
            return this;
        }

        /** Adds the view over the activity's content and shows it. */
        public ShowcaseView build() {
            // A style of 0 stands for none, so the activity's own context is used unchanged.
            ShowcaseView view = new ShowcaseView(
                    mStyle != 0 ? new ContextThemeWrapper(mActivity, mStyle) : mActivity);
            view.setContentTitle(mTitle);
            view.setContentText(mText);
            // These fields are set directly because the view offers no public setters for them.
            view.mHideOnTouchOutside = mHideOnTouchOutside;
            view.mListener = mListener;
            ((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            // show calls the listener's onShowcaseViewShow, so that callback runs before build
            // returns, while the view still has no target and is fully dimmed.
            view.show();
            return view;
        }
    }
}
