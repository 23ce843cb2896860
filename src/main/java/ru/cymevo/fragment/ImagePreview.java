/*
 * Shows the picture at a URL full screen in a zoomable PhotoView, with a progress bar while it
 * loads. setData gives the address and title and must run before the view is made.
 */
package ru.cymevo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ru.cymevo.R;
import uk.co.senab.photoview.PhotoView;

/**
 * One picture full screen, zoomable, with the given title.
 */
public class ImagePreview extends BaseFragment {
    private String url;
    private CharSequence title;

    public void setData(String url, CharSequence title) {
        this.url = url;
        this.title = title;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    @Override
    public boolean isSupportsBottomBar() {
        // The base class hides the host's bottom bar while this screen is shown.
        return false;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_preview, container, false);
        ((PhotoView) v.findViewById(R.id.image)).setImageUrl(url, (ProgressBar) v.findViewById(R.id.progress));
        return v;
    }
}
