/*
 * Shows one information point: a title, an icon, linkified text and a child fragment that presents
 * the point's media. newInstance stores the point, title and icon path under the keys "point",
 * "title" and "icon". onCreate reads those arguments as defaults, onViewCreated replaces them with
 * any saved state before building the UI, and onSaveInstanceState writes back the same keys. The
 * close button hands a Back key event to the hosting activity.
 */
package net.melvirix.android.explorrando.ui.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.koushikdutta.ion.Ion;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.content.Information;
import net.melvirix.android.explorrando.util.LogUtils;
import net.melvirix.android.explorrando.util.TypefaceUtils;

public class InformationFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = LogUtils.makeLogTag(InformationFragment.class);

    private TextView tvTitle;
    private ImageView ivIcon;
    private TextView tvText;

    /**
     * Child fragment placed in the content container, chosen in onViewCreated from the media the
     * point carries.
     */
    private Fragment mContent;

    private String mTitle = null;
    private String mIcon = null;
    private Information mInformation = null;

    private Handler mHandler;

    /**
     * onCreate and onSaveInstanceState use the same three keys, so renaming one means renaming it
     * in all three places.
     */
    public static InformationFragment newInstance(Information information, String title, String icon) {
        InformationFragment f = new InformationFragment();

        Bundle args = new Bundle();
        args.putParcelable("point", information);
        args.putString("title", title);
        args.putString("icon", icon);

        f.setArguments(args);

        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_information, null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getView() returns the view from onCreateView, which is in place by the time
        // onViewCreated runs.
        tvTitle = (TextView)getView().findViewById(android.R.id.title);
        ivIcon = (ImageView)getView().findViewById(android.R.id.icon);
        tvText = (TextView)getView().findViewById(R.id.tv_information_text);

        getView().findViewById(R.id.btn_information_close).setOnClickListener(this);

        TypefaceUtils.setTypeface(getActivity(), tvTitle, Typeface.BOLD);
        TypefaceUtils.setTypeface(getActivity(), tvText, Typeface.BOLD_ITALIC);

        // Saved values override the arguments read in onCreate; a missing key keeps the argument
        // value, since onSaveInstanceState writes only non-null fields.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("point")) {
                mInformation = savedInstanceState.getParcelable("point");
            }
            if(savedInstanceState.containsKey("title")) {
                mTitle = savedInstanceState.getString("title");
            }
            if(savedInstanceState.containsKey("icon")) {
                mIcon = savedInstanceState.getString("icon");
            }
        }

        // Let's initialize UI components
        tvTitle.setText(mTitle != null ? mTitle : null);

        if(mIcon != null) {
            try {
                Ion.with(ivIcon)
                        .placeholder(R.drawable.ic_icons_info)
                        .error(R.drawable.ic_icons_info)
                        .load(String.format("file://%s", mIcon));
            } catch(Exception e) {
                LogUtils.LOGE(TAG, "error occurred loading point icon", e);
            }
        } else {
            ivIcon.setImageResource(R.drawable.ic_icons_info);
        }

        // Without a point, the text stays empty and no child fragment is added.
        if(mInformation != null) {
            // We load the information
            tvText.setText(mInformation.text);
            Linkify.addLinks(tvText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

            // Video wins over sound, and sound over pictures; for example, a point with both a
            // video and a sound gets the video fragment. Null and empty strings both count as
            // absent.
            if(!Strings.isNullOrEmpty(mInformation.video)) {
                mContent = InformationVideoFragment.newInstance(mInformation);
            } else if(!Strings.isNullOrEmpty(mInformation.sound)) {
                mContent = InformationAudioFragment.newInstance(mInformation);
            } else {
                mContent = InformationPicturesFragment.newInstance(mInformation);
            }

            // replace swaps out any fragment already in the container, so only one media child is
            // shown there.
            getChildFragmentManager().beginTransaction().replace(R.id.ll_information_content_container, mContent)
                    .commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requires creation through newInstance; otherwise getArguments() returns null and the
        // reads below throw.
        super.onCreate(savedInstanceState);

        // Let's retrieve arguments
        mInformation = getArguments().getParcelable("point");
        mTitle = getArguments().getString("title");
        mIcon = getArguments().getString("icon");

        mHandler = new Handler();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //We save all the data so that the fragment can be properly recreated
        if(mInformation != null) {
            // Only non-null values are written, which is what the containsKey checks in
            // onViewCreated expect.
            outState.putParcelable("point", mInformation);
        }
        if(mTitle != null) {
            outState.putString("title", mTitle);
        }
        if(mIcon != null) {
            outState.putString("icon", mIcon);
        }
    }

    @Override
    public void onDetach() {
        // onDetach and onDestroy both clear the handler; the null check turns the second call into
        // a no-op.
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_information_close){
            // Sends only a key-up Back event, leaving the activity's own key handling to decide
            // what closing does.
            getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }
}
