/*
 * A settings row holding a title, a subtitle and a click listener, turned into a view in two
 * steps: getView inflates the row layout and initView fills it in. Subclasses override both to use
 * other layouts and state. handleClick refreshes the row with initView before notifying the
 * listener, so state a subclass changes before calling it is already shown.
 */
package net.melvirix.android.explorrando.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;

import net.melvirix.android.explorrando.R;

public class Preference {
    protected Context mContext;
    protected String mTitle;
    protected String mSubtitle;
    protected View.OnClickListener mListener;

    public Preference(Context context) {
        mContext = context;
    }

    /**
     * Titles come only from string resources, resolved once with the context given at
     * construction.
     */
    public void setTitle(int resTitle) {
        mTitle = mContext.getString(resTitle);
    }

    public void setSubtitle(int resSubtitle) {
        mSubtitle = mContext.getString(resSubtitle);
    }

    public View getView(Context context, ViewGroup container) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_description, container, false);
    }

    public void initView(View view) {
        TextView tvTitle = (TextView)view.findViewById(android.R.id.title);
        TextView tvSummary = (TextView)view.findViewById(android.R.id.summary);
        if(tvTitle != null) {
            if(!Strings.isNullOrEmpty(mTitle)) {
                tvTitle.setText(mTitle);
                tvTitle.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setVisibility(View.GONE);
            }
        }
        if(tvSummary != null) {
            if(!Strings.isNullOrEmpty(mSubtitle)) {
                tvSummary.setText(mSubtitle);
                tvSummary.setVisibility(View.VISIBLE);
            } else {
                tvSummary.setVisibility(View.GONE);
            }
        }
    }

    public void setClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    public void handleClick(View view) {
        initView(view);

        if(mListener != null) {
            // The listener receives null rather than the clicked row, so it must not use its
            // argument.
            mListener.onClick(null);
        }
    }
}
