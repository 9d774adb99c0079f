package net.melvirix.android.showcaseview;

public interface OnShowcaseEventListener {
    /** Called when the showcase starts hiding. */
    void onShowcaseViewHide(ShowcaseView showcaseView);

    /** Called once the showcase is hidden; it may be shown again from here. */
    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    /**
     * Called on every show(), after the view is made visible, even if it already was.
     */
    void onShowcaseViewShow(ShowcaseView showcaseView);
}
