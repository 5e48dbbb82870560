/*
 * Shows one image in a zoomable PhotoView. newInstance stores the image URI in the arguments, and
 * once the activity is created the image is loaded from that URI through GlideUtils with
 * optionalCenterInside.
 */
package com.welvitor.atombrowser.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.welvitor.atombrowser.R;
import com.welvitor.atombrowser.util.GlideUtils;
import com.github.chrisbanes.photoview.PhotoView;

public class ImageViewerImageFragment extends BasePanelFragment {

    @BindView(R.id.photoView)
    PhotoView mPhotoView;

    private Unbinder unbinder;

    public ImageViewerImageFragment() {
        // Required empty public constructor
    }

    /**
     * The URI string is stored unchanged under EXTRA_IMAGE_URI and later passed as is to loadUrl.
     */
    public static ImageViewerImageFragment newInstance(String imageUri) {
        Bundle args = new Bundle();
        args.putString("EXTRA_IMAGE_URI", imageUri);

        ImageViewerImageFragment fragment = new ImageViewerImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_image_viewer_image, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears mPhotoView along with the view, so a load must target it only while the view
        // exists.
        unbinder.unbind();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String imageUri = getArguments().getString("EXTRA_IMAGE_URI");

        GlideUtils.withFragment(this).loadUrl(imageUri).optionalCenterInside()
                .into(mPhotoView);
    }
}
