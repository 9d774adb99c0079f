/*
 * Feeds a list of Picture entries to a paging view. getView inflates the given layout, loads the
 * picture's file into a PhotoView through Ion and shows the credits line only when credits exist.
 * getTitle gives each page its caption or a numbered fallback title. Views are recycled through a
 * ViewHolder stored in the view's tag, so the holder is built exactly when a new view is inflated
 * and reused otherwise.
 */
package net.melvirix.android.explorrando.content;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.ui.flow.TitleProvider;
import net.melvirix.android.explorrando.ui.photoview.PhotoView;
import net.melvirix.android.explorrando.util.LogUtils;
import net.melvirix.android.explorrando.util.TypefaceUtils;

public class PicturesAdapter extends BaseAdapter implements TitleProvider {
    public static final String TAG = LogUtils.makeLogTag(PicturesAdapter.class);

    private ArrayList<Picture> mPictures;
    private int mRessource;
    private LayoutInflater mInflater;
    private Context mContext;

    public PicturesAdapter(Context context, int ressource, ArrayList<Picture> pictures) {
        mContext = context;
        mRessource = ressource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is stored as given, not copied, so later changes by the caller are seen by
        // getCount and getItem.
        mPictures = pictures;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, which keeps getItem from being asked for positions while
        // there is no list.
        return (mPictures != null) ? mPictures.size() : 0;
    }

    @Override
    public Picture getItem(int position) {
        return mPictures.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public String getTitle(int position) {
        Picture p = getItem(position);
        if (p != null && !Strings.isNullOrEmpty(p.caption)) {
            return p.caption;
        }
        // Falls back to a numbered title using one-based numbering: position 0 fills the template
        // with 1.
        return mContext.getString(R.string.picture_title_template, position + 1);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        return drawView(position, convertView);
    }

    private View drawView(int position, View convertView) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent, so the root's layout parameters from the XML are not
            // applied here.
            convertView = mInflater.inflate(mRessource, null);

            holder = new ViewHolder();
            holder.mPicture = (PhotoView) convertView.findViewById(R.id.picture);

            holder.mCredits = (TextView) convertView.findViewById(R.id.credits);
            TypefaceUtils.setTypeface(mContext, holder.mCredits, Typeface.BOLD_ITALIC);

            // The holder spares the findViewById lookups when this view is recycled for another
            // position.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Picture p = getItem(position);
        if (p != null) {
            try {
                Ion.with(holder.mPicture).load(String.format("file://%s", p.file));
            } catch (Exception ex) {
                LogUtils.LOGE(TAG, "error occurred loading picture", ex);
            }

            // Credits are hidden first because a recycled view may still show the previous
            // picture's credits. They become visible again only when this picture has non-empty
            // credits.
            holder.mCredits.setVisibility(View.GONE);
            if (!Strings.isNullOrEmpty(p.credits)) {
                holder.mCredits.setText(p.credits);
                holder.mCredits.setVisibility(View.VISIBLE);
            }
        }

        // Return the view
        return convertView;
    }

    private class ViewHolder {
        PhotoView mPicture;
        TextView mCredits;
    }
}
