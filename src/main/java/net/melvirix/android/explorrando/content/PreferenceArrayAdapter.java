/*
 * Lists Preference widgets by letting each Preference build its own row view and bind itself to
 * it, rather than inflating a layout resource.
 */
package net.melvirix.android.explorrando.content;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import net.melvirix.android.explorrando.ui.widget.Preference;
import net.melvirix.android.explorrando.util.LogUtils;

public class PreferenceArrayAdapter extends ArrayAdapter<Preference> {
    public static final String TAG = LogUtils.makeLogTag(PreferenceArrayAdapter.class);

    public PreferenceArrayAdapter(Context context, List<Preference> prefs) {
        // The -1 resource is not inflated by the getView below, since rows come from
        // Preference.getView.
        super(context, -1, prefs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        Preference p = getItem(position);

        if (convertView == null)
            view = p.getView(getContext(), parent);
        else
            view = convertView;

        // initView runs for new and recycled rows alike, so each row is rebound to the Preference
        // at its position.
        p.initView(view);

        return view;
    }
}
