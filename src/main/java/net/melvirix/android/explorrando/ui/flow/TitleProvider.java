/*
 * Maps a list position to the title string shown for it.
 */
package net.melvirix.android.explorrando.ui.flow;

public interface TitleProvider {
    public String getTitle(int position);
}
