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
     * Shows the picture file in the view, decoded to the size. Nothing is cached: a picture taken
     * or picked later may be written under the same name.
     */
    public static void showPicture(File file, ImageSize size, ImageView imageView) {
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false)
                .considerExifParams(true).build();
        ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), new ImageViewAware(imageView), options,
                size, null, null);
    }
}
