/*
 * Reports a view's centre on screen as the point a ShowcaseView highlights. The position is read
 * again on every call, so it follows later layout changes.
 */
package net.melvirix.android.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

/** Targets the centre of a view. */
public class ViewTarget implements Target {
    private final View mView;

    public ViewTarget(View view) {
        mView = view;
    }

    public ViewTarget(int viewId, Activity activity) {
        this(activity.findViewById(viewId));
    }

    @Override
    public Point getPoint() {
        int[] location = new int[2];
        mView.getLocationOnScreen(location);
        // Integer halves: a view 101 px wide at screen x 10 gives 10 + 50 = 60.
        return new Point(location[0] + mView.getWidth() / 2, location[1] + mView.getHeight() / 2);
    }
}
