/*
 * Shows tracks as list rows. The constructor keeps a sorted copy of the given list, and getView
 * fills a recycled or newly inflated row with the track's picture, capitalized name, distance,
 * category icons and a download button. Each row and its button carry the Track in their tag and
 * share the two listeners given at construction, so a listener finds the clicked track through the
 * view's tag. The download button is hidden when PrefUtils reports that user actions are limited.
 */
package net.melvirix.android.explorrando.content;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.ui.fab.FloatingActionButton;
import net.melvirix.android.explorrando.util.PrefUtils;
import net.melvirix.android.explorrando.util.TypefaceUtils;

public class TrackArrayAdapter extends ArrayAdapter<Track> {
    private View.OnClickListener mItemClickListener;
    private View.OnClickListener mButtonListener;
    private ArrayList<Track> mItems;
    private LayoutInflater mInflater;
    private int mResource;

    public TrackArrayAdapter(Context context, int resource, ArrayList<Track> items, View.OnClickListener itemClickListener, View.OnClickListener buttonListener) {
        // The base ArrayAdapter gets the unsorted list, while getView reads positions from the
        // sorted copy made next, which starts with the same size. ArrayList.clone is shallow, so
        // both lists hold the same Track objects.
        super(context, resource, items);
        
        // Clone as we will apply operations
        mItems = (ArrayList<Track>) items.clone();
        
        // Sort items as wanted
        Collections.sort(mItems, new Comparator<Track>() {
            // With different download states the last line decides: a downloaded t1 against a
            // non-downloaded t2 gives 0 - 1 = -1, so t1 sorts first. Within one state, comparing
            // t2 against t1 puts the larger updatedAt first, for example 200 before 100.
            @Override
            public int compare(final Track t1, final Track t2) {
                // Most recently updated first among tracks of the same download state
                if (!t1.downloaded == !t2.downloaded)
                    return Long.compare(t2.updatedAt, t1.updatedAt);
                
                // List downloaded items first
                return (t2.downloaded ? 1 : 0) - (t1.downloaded ? 1 : 0);
            }
        });
        
        mItemClickListener = itemClickListener;
        mButtonListener = buttonListener;        
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // Inflated against the parent without attaching, so the XML layout parameters apply
            // and the caller of getView attaches the row.
            v = mInflater.inflate(mResource, parent, false);
        }

        Track track = mItems.get(position);
        ImageView icon = (ImageView) v.findViewById(android.R.id.icon);

        FloatingActionButton btnDownload = (FloatingActionButton) v.findViewById(R.id.btn_download);
        TextView title = (TextView) v.findViewById(android.R.id.title);
        TextView tvDistance = (TextView) v.findViewById(R.id.distance);
        LinearLayout categories = (LinearLayout) v.findViewById(R.id.layout_categories);

        // Typefaces are applied on every call, to new and recycled rows alike.
        TypefaceUtils.setTypeface(getContext(), title, Typeface.BOLD);
        TypefaceUtils.setTypeface(getContext(), tvDistance, Typeface.ITALIC);

        // Set icon
        if (track.picture != null) {
            ((Builders.IV.F)Ion.with(icon)
                    .placeholder(R.drawable.ic_noimage)
                    .error(R.drawable.ic_noimage))
                    .load(track.picture.startsWith("http") ? track.picture : String.format("file://%s", track.picture));
        } else {
            icon.setImageResource(R.drawable.ic_noimage);
        }

        // Tracks not downloaded yet are displayed semi-transparent to emphasis downloaded tracks
        v.setAlpha(track.downloaded ? 1.0f : .7f);
        // The row's tag holds the track so the shared item listener can tell which row was
        // clicked.
        v.setTag(track);
        v.setOnClickListener(mItemClickListener);

        // Visibility is set in both branches because a recycled row may still carry the previous
        // row's state.
        if (PrefUtils.areUserActionsLimited(getContext())) {
            btnDownload.setVisibility(View.GONE);
        } else {
            btnDownload.setVisibility(View.VISIBLE);
        }

        // A downloaded track shows the clear icon and any other the download icon. Both cases use
        // mButtonListener, which receives the Track through the button's tag.
        btnDownload.setIcon(track.downloaded ?
                R.drawable.ic_clear :
                R.drawable.ic_download);
        btnDownload.setTag(track);
        btnDownload.setOnClickListener(mButtonListener);

        // Details
        title.setText(Strings.isNullOrEmpty(track.name) ?
                getContext().getString(R.string.no_title) :
                track.name.substring(0, 1).toUpperCase() + track.name.substring(1));

        // Distance
        tvDistance.setVisibility(View.GONE);
        // Distance is shown only for positive values, formatted through the meters string resource
        // with the float as its argument. It is hidden first so a recycled row does not keep an
        // older value.
        if (track.distance > 0) {
            tvDistance.setText(getContext().getString(R.string.meters, track.distance));
            tvDistance.setVisibility(View.VISIBLE);
        }
        
        // Categories
        categories.setVisibility(View.GONE);
        // Clears the icons left from a previous track when the row is recycled; without this,
        // icons would pile up.
        categories.removeAllViews();

        // Only the names pedestrian, cyclist, equestrian and car add icons, always in that order
        // whatever the list order. The layout is shown for any non-empty list, even one without
        // these names.
        if (track.categories != null && track.categories.size() > 0) {
            if (track.categories.contains("pedestrian")) {
                addCategoryPicture(categories, R.drawable.ic_walk);
            }
            if (track.categories.contains("cyclist")) {
                addCategoryPicture(categories, R.drawable.ic_bike);
            }
            if (track.categories.contains("equestrian")) {
                addCategoryPicture(categories, R.drawable.ic_horse);
            }
            if (track.categories.contains("car")) {
                addCategoryPicture(categories, R.drawable.ic_transport_car);
            }
    
            categories.setVisibility(View.VISIBLE);
        }
        
        return v;
    }

    private void addCategoryPicture(final ViewGroup container, final int icon) {
        // Inflating with attachToRoot false and then calling addView applies the container's
        // layout parameters from the XML while this method adds the icon itself.
        ImageView mIcon = (ImageView) mInflater.inflate(R.layout.list_item_category, container, false);
        mIcon.setImageResource(icon);
        container.addView(mIcon);
    }
}
