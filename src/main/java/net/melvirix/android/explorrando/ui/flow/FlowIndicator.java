package net.melvirix.android.explorrando.ui.flow;

/**
 * The interface is responsible for showing the "dots" view of the "current" page. It's a simple
 * {@link ViewFlow.ViewSwitchListener} which receives the current scrolling position.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

    /**
     * Sets the ViewFlow for the indicator Implementations must add the {@link ViewFlow.ViewSwitchListener} to the
     * given viewFlow in order to receive scrolling events.
     * 
     * @param view
     *            is never null
     */
    public void setViewFlow(ViewFlow view);

    /**
     * called when the position has changed
     */
    public void onScrolled(int h, int v, int oldh, int oldv);
}
