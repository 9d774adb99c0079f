/*
 * A list row whose checkbox mirrors a boolean stored under a settable preference key. initView
 * reads the stored value into the checkbox. handleClick flips the stored value, then calls the
 * base class, which re-runs initView so the box shows the new state before any listener runs.
 */
package net.melvirix.android.explorrando.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.util.PrefUtils;

public class CheckPreference extends Preference {
    /**
     * Without a key, the row shows only its title and subtitle, and clicks change nothing stored.
     */
    protected String mPreferenceKey;

    public CheckPreference(Context context) {
        super(context);
    }

    public void setPreferenceKey(String preferenceKey) {
        mPreferenceKey = preferenceKey;
    }

    @Override
    public View getView(Context context, ViewGroup container) {
        return LayoutInflater.from(context).inflate(R.layout.list_item_check, container, false);
    }

    @Override
    public void initView(View view) {
        super.initView(view);

        if(mPreferenceKey != null) {
            Boolean state = PrefUtils.getBoolean(mContext,
                    mPreferenceKey,
                    false);
            CheckBox box = (CheckBox)view.findViewById(android.R.id.checkbox);
            box.setChecked(state);
        }
    }

    @Override
    public void handleClick(View view) {
        if(mPreferenceKey != null) {
            Boolean state = !PrefUtils.getBoolean(mContext, mPreferenceKey, false);
            PrefUtils.setBoolean(mContext,
                    mPreferenceKey,
                    state);
        }
        super.handleClick(view);
    }
}
