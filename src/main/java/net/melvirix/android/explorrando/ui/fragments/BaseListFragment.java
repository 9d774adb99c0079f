/*
 * Adds an optional empty-state view to a list fragment. The view is inflated from a layout and
 * appended to the list's parent once the activity is created, and its visibility follows a stored
 * flag that subclasses set through setEmptyScreenVisible. The flag outlives the view:
 * onDestroyView drops the view reference, so the next onActivityCreated inflates and attaches a
 * fresh one in the last requested state.
 */
package net.melvirix.android.explorrando.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.melvirix.android.explorrando.R;

public class BaseListFragment extends ListFragment {
    /**
     * Kept across view recreation, so a rebuilt empty screen comes up in the state last asked for.
     */
    protected boolean mShouldShowEmptyScreen = false;
    protected ViewGroup mListContainer;
    protected View mEmptyScreen;
    protected ImageView mEmptyImageView;
    protected TextView mEmptyTextView;

    private void refreshEmptyScreen() {
        if (mEmptyScreen != null) {
            final View view = mEmptyScreen;
            if (mShouldShowEmptyScreen)
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.GONE);
        }
    }

    protected void initEmptyScreen() {
        if (mEmptyScreen == null) {
            setEmptyScreen(R.layout.empty_screen);
            // The image and text views are looked up only when a new empty screen is inflated;
            // setEmptyImageView and setEmptyScreenText dereference them, so those helpers need
            // onActivityCreated to have run first.
            mEmptyImageView = (ImageView) mEmptyScreen.findViewById(R.id.iv_empty_screen);
            mEmptyTextView = (TextView) mEmptyScreen.findViewById(R.id.tv_empty_screen);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initEmptyScreen();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the reference makes initEmptyScreen inflate a new empty screen for the next
        // view hierarchy instead of keeping one attached to the old container.
        mEmptyScreen = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setItemsCanFocus(true);
    }

    protected void setEmptyImageView(int resId) {
        mEmptyImageView.setBackgroundResource(resId);
    }

    /**
     * The empty screen is added to the list's parent, so the list view must already be attached to
     * a ViewGroup. It starts as the stored visibility flag says, hidden until a list shows empty.
     */
    protected void setEmptyScreen(int layoutResId) {
        mListContainer = (ViewGroup) getListView().getParent();
        mEmptyScreen = View.inflate(getActivity(), layoutResId, null);
        mListContainer.addView(mEmptyScreen);
        refreshEmptyScreen();
    }

    protected void setEmptyScreenText(int resId) {
        mEmptyTextView.setText(resId);
    }

    protected void setEmptyScreenVisible(boolean visible) {
        mShouldShowEmptyScreen = visible;
        refreshEmptyScreen();
    }
}
