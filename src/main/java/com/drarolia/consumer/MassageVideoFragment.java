/*
 * Shows a picture and a caption for one massage type, chosen by the EXTRA_POSITION argument read
 * in onCreate. onCreateView looks up the image and the name at that position in two parallel
 * lists, where positions 0 to 3 are valid. The resume and save-state hooks start or pause a video
 * only when mVideoView is non-null.
 */
package com.drarolia.consumer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class MassageVideoFragment extends Fragment {
    /**
     * Raw resource names in the form getPathToVideo expects; there are three entries, one fewer
     * than the images and names.
     */
    public static final List<String> massageVideos = ImmutableList.of("swedish", "deeptissue", "prenatal");

    public static final List<Integer> massageImages = ImmutableList.of(R.drawable.ic_swedish,
            R.drawable.ic_deeptissue, R.drawable.ic_prenatal, R.drawable.ic_sports_massage);

    public static final List<String> massageNames = ImmutableList.of("Swedish", "Deep Tissue", "Prenatal", "Sports");

    public static final String EXTRA_POSITION = "position";

    private int mPosition;
    private ImageView mImageView;
    private VideoView mVideoView;

    /**
     * Public no-argument constructor the framework needs to recreate the fragment; data arrives
     * only through arguments.
     */
    public MassageVideoFragment() {

    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before onCreate; the position is read once and reused in
        // onCreateView.
        mPosition = getArguments().getInt(EXTRA_POSITION);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_massage_video, container, false);
        mImageView = (ImageView) view.findViewById(R.id.image_view);
        mImageView.setImageResource(massageImages.get(mPosition));
        TextView videoCaption = (TextView) view.findViewById(R.id.video_caption);
        videoCaption.setText(massageNames.get(mPosition));
        return view;
    }

    @Override public void onResume() {
        super.onResume();
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    private String getPathToVideo(String videoName) {
        return "android.resource://" + getActivity().getPackageName() + "/raw/" + videoName;
    }
}
