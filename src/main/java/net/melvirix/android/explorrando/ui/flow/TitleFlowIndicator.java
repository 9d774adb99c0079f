package net.melvirix.android.explorrando.ui.flow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the title of the ViewFlow page in view, taken from a TitleProvider. While a page is
 * dragged, the title follows the page that covers most of the flow.
 */
public class TitleFlowIndicator extends TextView implements FlowIndicator {

    private TitleProvider mTitleProvider;
    private ViewFlow mViewFlow;
    /**
     * -1 means no title shown yet, so the first page reported always sets the text.
     */
    private int mPosition = -1;

    public TitleFlowIndicator(Context context) {
        super(context);
    }

    public TitleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitleProvider(TitleProvider provider) {
        mTitleProvider = provider;
    }

    @Override
    public void setViewFlow(ViewFlow view) {
        mViewFlow = view;
        // A new flow clears the shown position, so its first page always sets the title.
        mPosition = -1;
    }

    @Override
    public void onSwitched(View view, int position) {
        showTitle(position);
    }

    @Override
    public void onScrolled(int h, int v, int oldh, int oldv) {
        int width = mViewFlow != null ? mViewFlow.getWidth() : 0;
        int count = mViewFlow != null ? mViewFlow.getChildCount() : 0;
        if (width > 0 && count > 0) {
            // The page covering more than half the flow wins, clamped to the pages there are:
            // width 400 and scroll 250 give (250 + 200) / 400 = 1.
            showTitle(Math.max(0, Math.min((h + width / 2) / width, count - 1)));
        }
    }

    private void showTitle(int position) {
        // Without a provider nothing is shown and no position is kept, so the first report after
        // setting one shows its title.
        if (mTitleProvider != null && position != mPosition) {
            mPosition = position;
            setText(mTitleProvider.getTitle(position));
        }
    }
}
