package net.melvirix.android.explorrando.ui.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A column of buttons from a layout. The layout's first child is the toggle button: it always
 * shows and is placed at the bottom, so the other children, shown only while the menu is
 * expanded, open upwards above it. The toggle button's click listener (set by the screen) calls
 * toggle().
 */
public class FloatingActionsMenu extends LinearLayout {

    public interface OnFloatingActionsMenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }

    private View mToggle;
    private boolean mExpanded = false;
    private OnFloatingActionsMenuUpdateListener mListener;

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical, so moving the toggle to the end puts it at the bottom.
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mToggle = getChildAt(0);
        // The toggle moves from first to last child; the other children's indexes shift down by
        // one.
        removeViewAt(0);
        addView(mToggle);
        // The menu starts collapsed, with only the toggle shown.
        updateItems();
    }

    public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener listener) {
        mListener = listener;
    }

    public void toggle() {
        if (mExpanded) {
            collapse();
        } else {
            expand();
        }
    }

    public void collapse() {
        // Collapsing a collapsed menu does nothing and tells no listener.
        if (mExpanded) {
            mExpanded = false;
            updateItems();
            if (mListener != null) {
                mListener.onMenuCollapsed();
            }
        }
    }

    /**
     * Only reached through toggle, when the menu is collapsed.
     */
    private void expand() {
        mExpanded = true;
        updateItems();
        if (mListener != null) {
            mListener.onMenuExpanded();
        }
    }

    /**
     * Children added after inflation keep their own visibility until the next update.
     */
    private void updateItems() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mToggle) {
                getChildAt(i).setVisibility(mExpanded ? VISIBLE : GONE);
            }
        }
    }
}
