/*
 * Shows an information point's pictures in a swipeable ViewFlow that has a title indicator,
 * ordered by each picture's order field. The point comes in through the "information" argument,
 * and saved state overrides it when the view is rebuilt. One PicturesAdapter supplies the flow's
 * pages and the indicator's titles. The previous and next buttons are enabled only when there are
 * at least two pictures.
 */
package net.melvirix.android.explorrando.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.melvirix.android.explorrando.R;
import net.melvirix.android.explorrando.content.Information;
import net.melvirix.android.explorrando.content.Picture;
import net.melvirix.android.explorrando.content.PicturesAdapter;
import net.melvirix.android.explorrando.ui.fab.FloatingActionButton;
import net.melvirix.android.explorrando.ui.flow.TitleFlowIndicator;
import net.melvirix.android.explorrando.ui.flow.ViewFlow;

public class InformationPicturesFragment extends Fragment {

    private Handler mHandler;

    private Information mInformation = null;

    private ArrayList<Picture> mPictures;

    private ViewFlow viewFlow;
    private TitleFlowIndicator flowIndicator;
    private FloatingActionButton btnPrevious;
    private FloatingActionButton btnNext;

    /**
     * onCreate, onViewCreated and onSaveInstanceState read or write the same "information" key.
     */
    public static InformationPicturesFragment newInstance(Information information) {
        InformationPicturesFragment f = new InformationPicturesFragment();

        Bundle args = new Bundle();
        args.putParcelable("information", information);

        f.setArguments(args);

        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_information_pictures, null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnPrevious = (FloatingActionButton)getView().findViewById(R.id.btn_information_pictures_previous);
        btnNext = (FloatingActionButton)getView().findViewById(R.id.btn_information_pictures_next);
        flowIndicator = (TitleFlowIndicator)getView().findViewById(R.id.indicator_information_pictures);
        viewFlow = (ViewFlow)getView().findViewById(R.id.vf_information_pictures);

        // Restored state replaces the point read from the arguments in onCreate.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("information")) {
                mInformation = savedInstanceState.getParcelable("information");
            }
        }

        // Sorts a shallow copy, so the list held by the Information object keeps its order while
        // the Picture objects stay shared. Needs a non-null mInformation with a non-null pictures
        // list.
        mPictures = (ArrayList<Picture>)mInformation.pictures.clone();
        // Ascending by order; for example, orders 3, 1, 2 become 1, 2, 3. Collections.sort is
        // stable, so pictures with equal order keep their original relative positions.
        Collections.sort(mPictures,new Comparator<Picture>(){
            @Override
            public int compare(Picture p1, Picture p2) {
                return p1.order-p2.order;
            }
        });


        // The flow's pages and the indicator's titles share this one adapter, so the title shown
        // always matches the current page.
        PicturesAdapter adapter = new PicturesAdapter(getActivity(), R.layout.item_information_picture, mPictures);
        viewFlow.setAdapter(adapter);
        flowIndicator.setTitleProvider(adapter);
        // Connects the flow to the indicator after the indicator has its title provider, so
        // position changes can be turned into titles.
        viewFlow.setFlowIndicator(flowIndicator);

        // Navigation buttons are only shown when there is more than one picture
        if(mPictures != null && mPictures.size() > 1) {
            // Each tap scrolls the flow by one page. With a single picture this block is skipped
            // and the buttons keep the visibility set in the layout.
            btnPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewFlow.scrollPrevious();
                }
            });
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewFlow.scrollNext();
                }
            });

            btnPrevious.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Let's retrieve arguments
        mInformation = getArguments().getParcelable("information");

        mHandler = new Handler();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //We save all the data so that the fragment can be properly recreated
        if(mInformation != null) {
            // Written only when present, matching the containsKey check in onViewCreated.
            outState.putParcelable("information", mInformation);
        }
    }

    @Override
    public void onDetach() {
        // Clears handler messages in both onDetach and onDestroy; the null check makes the later
        // call a no-op.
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
}
