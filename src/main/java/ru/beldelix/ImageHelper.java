package ru.beldelix;

import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;

public class ImageHelper {
    /**
     * Shows the picture file in the view at the size and keeps the file as the view's tag, for
     * the form that sends it. Nothing is cached: a later picture may reuse the file's name.
     */
    public static void showPicture(File file, ImageSize size, ImageView view) {
        view.setTag(file);
        DisplayImageOptions options = new DisplayImageOptions.Builder().considerExifParams(true)
                .cacheInMemory(false).cacheOnDisk(false).build();
        ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), new ImageViewAware(view), options, size,
                null, null);
    }
}
