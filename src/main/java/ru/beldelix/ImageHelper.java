package ru.beldelix;

import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;

import ru.cymevo._Application;

public class ImageHelper {
    /**
     * Shows the picture file in the view, decoded to the size, and keeps the file as the view's tag
     * (the forms send the file they find there). Nothing is cached: a picture taken
     * or picked later may be written under the same name. The application's loader is used, which
     * configures it when no screen has loaded a picture yet.
     */
    public static void showPicture(File file, ImageSize size, ImageView imageView) {
        imageView.setTag(file);
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false)
                .considerExifParams(true).build();
        ((_Application) imageView.getContext().getApplicationContext()).getImageLoader().displayImage(Uri.fromFile(file).toString(), new ImageViewAware(imageView), options,
                size, null, null);
    }
}
