package net.melvirix.android.explorrando.ui.fragments;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapFragment;

/**
 * Map fragment that also shows every touch on the map to a gesture listener, without consuming
 * it, so the activity can tell when the user pans the map.
 */
public class CustomMapFragment extends MapFragment {
    private GestureDetector mGestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wrapper sees every touch before the map view does.
        FrameLayout wrapper = new FrameLayout(getActivity()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                if (mGestureDetector != null) {
                    // Its result is ignored and the touch is always passed on, so the map still
                    // pans and zooms.
                    mGestureDetector.onTouchEvent(ev);
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        wrapper.addView(super.onCreateView(inflater, container, savedInstanceState));
        return wrapper;
    }

    public void setGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        // Needs the fragment attached, as the activity is the detector's context; replaces any
        // earlier listener. Before a call, touches go to the map only.
        mGestureDetector = new GestureDetector(getActivity(), listener);
    }
}
