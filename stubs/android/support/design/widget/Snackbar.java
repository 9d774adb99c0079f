// Stands in for android.support.design.widget.Snackbar (Android support design library): a small
// bar with a text and an optional action button at the bottom of the content view.
package android.support.design.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;

    private static final long SHORT_DURATION_MS = 1500;

    private final ViewGroup mParent;
    private final LinearLayout mView;
    private final int mDuration;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        mParent = parent;
        mDuration = duration;
        mView = new LinearLayout(parent.getContext());
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setBackgroundColor(0xFF323232);
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        mView.setPadding(padding, 0, padding, 0);
        TextView textView = new TextView(parent.getContext());
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        textView.setPadding(0, padding, 0, padding);
        mView.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * The bar goes into the content view (android.R.id.content) of the window showing the view.
     */
    public static Snackbar make(View view, int resId, int duration) {
        // The real class first looks up the view's parents for a CoordinatorLayout and uses the
        // content view only as a fallback; this stub always uses the content view.
        ViewGroup parent = (ViewGroup) view.getRootView().findViewById(android.R.id.content);
        return new Snackbar(parent, view.getResources().getText(resId), duration);
    }

    /**
     * A click on the action runs the listener and removes the bar.
     */
    public Snackbar setAction(int resId, final View.OnClickListener listener) {
        Button button = new Button(mParent.getContext());
        button.setText(resId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClick(view);
                dismiss();
            }
        });
        mView.addView(button);
        return this;
    }

    public void show() {
        // Each call adds one more bar here, while the real class queues bars so that only one
        // shows at a time.
        mParent.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (mDuration == LENGTH_SHORT) {
            mParent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, SHORT_DURATION_MS);
        }
    }

    private void dismiss() {
        mParent.removeView(mView);
    }
}
