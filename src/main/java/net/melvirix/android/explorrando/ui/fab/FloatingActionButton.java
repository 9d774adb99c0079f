package net.melvirix.android.explorrando.ui.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round action button; its icon is the button's image.
 */
public class FloatingActionButton extends ImageButton {

    /**
     * Only the inflation constructor exists, so the button is built from layouts.
     */
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(int resId) {
        setImageResource(resId);
    }
}
