package net.melvirix.android.showcaseview.targets;

import android.graphics.Point;

/** What a ShowcaseView highlights. */
public interface Target {
    /** The target's centre, in screen coordinates. */
    Point getPoint();
}
