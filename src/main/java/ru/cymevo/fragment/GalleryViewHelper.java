/*
 * Builds a grid of photo and video thumbnails inside a vertical LinearLayout and opens a preview
 * fragment when one is tapped. addPicturesAndVideos splits the list into rows, and addPicturesLine
 * fills each row with cells. Each cell is a FrameLayout tagged with the whole picture list, while
 * its clickable views are tagged with their own Picture and use this object as their click
 * listener. onClick reads those two tags to choose between a single preview and a multi-image
 * preview, then records a tracker event for the entity given at construction. The image loader and
 * the two display option sets are fetched lazily and cached in fields that every cell shares.
 */
package ru.cymevo.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import ru.cymevo.R;
import ru.cymevo._Application;
import ru.cymevo.data.Entity;
import ru.cymevo.data.EntityType;
import ru.cymevo.data.Picture;
import ru.cymevo.tracker.TrackerEvent;
import ru.cymevo.tracker.TrackerEventHelper;
import ru.cymevo.tracker.TrackerExceptionHelper;
import ru.cymevo.tracker.TrackerHelper;
import ru.beldelix.Density;
import ru.beldelix.SquareImageView;
import ru.beldelix.YouTubeHelper;

class GalleryViewHelper implements View.OnClickListener {

    /**
     * Hosts the detail fragments opened by taps and supplies the title used when a picture has
     * none.
     */
    private final BaseFragment baseFragment;
    /**
     * Its type and id go into every tracker event, so it must be non-null before any thumbnail is
     * tapped.
     */
    private Entity entity;

    GalleryViewHelper(BaseFragment baseFragment, Entity entity) {
        this.baseFragment = baseFragment;
        this.entity = entity;
    }

    /**
     * Appends one row per gallery_column_count pictures, so 7 pictures with a count of 3 give rows
     * [0,3), [3,6) and [6,7); an empty list adds nothing.
     */
    void addPicturesAndVideos(LinearLayout linearLayoutPhotoControls, ArrayList<Picture> pictures) {
        final int size = pictures.size();
        final Context context = linearLayoutPhotoControls.getContext();
        View lineView = null;
        final int rowCount = linearLayoutPhotoControls.getResources().getInteger(R.integer.gallery_column_count);
        final int defaultIndentValue = context.getResources().getDimensionPixelOffset(R.dimen.default_indent);
        // The loop has no update clause because index jumps to endIndex inside the body.
        for (int index = 0; index < size; ) {
            final int endIndex = Math.min(size, index + rowCount);
            lineView = addPicturesLine(linearLayoutPhotoControls, defaultIndentValue, pictures, index, endIndex, rowCount);
            index = endIndex;
        }
        // lineView stays null for an empty list, so this margin step is skipped; otherwise only
        // the last row gets the extra bottom margin.
        if (lineView != null) {
            // The cast holds because addPicturesLine attaches each row with
            // LinearLayout.LayoutParams, which extends MarginLayoutParams, and the edit goes to
            // that same attached params object.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lineView.getLayoutParams();
            mlp.bottomMargin = Density.getIntValue(context, 10);
        }
    }

    /**
     * Builds a video cell with a thumbnail and a centred play icon, both tagged with the item and
     * clickable. When no YouTube id can be taken from the url, a null URI goes to displayImage,
     * which then shows the colour drawable set for empty URIs.
     */
    private View addVideoItem(Context context, Picture item, ArrayList<Picture> pictures, int defaultIndentValue) {
        final ImageView image = createPictureImageView(context, item);
        final ImageView actionPlay = createPlayButton(context, item);

        FrameLayout frame = new FrameLayout(context);
        String videoId = YouTubeHelper.extractVideoIdFromUrl(item.url);
        final YouTubeHelper.ThumbUrl thumbUrl;
        if (videoId != null) {
            thumbUrl = YouTubeHelper.getYouTubeThumbnail(context, videoId);
        } else {
            thumbUrl = null;
        }
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.leftMargin = defaultIndentValue;
        frameLayoutParams.rightMargin = defaultIndentValue;
        frameLayoutParams.bottomMargin = defaultIndentValue;
        frameLayoutParams.topMargin = defaultIndentValue;
        frame.addView(image, frameLayoutParams);
        // onOpenPicture reads this list through the clicked view's parent, and both the thumbnail
        // and the play icon have this frame as parent, so either tap resolves the same list.
        frame.setTag(pictures);

        FrameLayout.LayoutParams frameLayoutPlayParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayoutPlayParams.gravity = Gravity.CENTER;
        // Added after the thumbnail so the icon is drawn on top of it.
        frame.addView(actionPlay, frameLayoutPlayParams);

        String thumbUrlReserved = null;
        String thumbUrlBackup = null;
        if (thumbUrl != null) {
            thumbUrlReserved = thumbUrl.url;
            thumbUrlBackup = thumbUrl.fallbackUrl;
        }

        final _Application application = (_Application) context.getApplicationContext();
        // If the primary thumbnail fails, this listener retries with the fallback URL, when one
        // exists.
        RepeatableImageLoadingListener repeatableImageLoadingListener = new RepeatableImageLoadingListener(thumbUrlBackup);

        getImageLoader(application).displayImage(thumbUrlReserved, image, getVideoDisplayImageOptions(application), repeatableImageLoadingListener);
        return frame;
    }

    /**
     * Tagging with the item and routing clicks here is what lets onClick cast the tag back to a
     * Picture.
     */
    private ImageView createPictureImageView(Context context, Picture item) {
        final ImageView image = new SquareImageView(context);
        image.setTag(item);
        image.setOnClickListener(this);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return image;
    }

    /**
     * Shares the item tag and listener with the thumbnail, so tapping the icon behaves like
     * tapping the thumbnail.
     */
    private ImageView createPlayButton(Context context, Picture item) {
        final ImageView actionPlay = new ImageView(context);
        actionPlay.setAdjustViewBounds(true);
        actionPlay.setTag(item);
        actionPlay.setOnClickListener(this);
        actionPlay.setBackgroundResource(R.drawable.icon_action_play);
        return actionPlay;
    }

    @Override
    public void onClick(View v) {
        // Every view given this listener is tagged with a Picture, so the cast holds for them.
        Picture tag = (Picture) v.getTag();
        onOpenPicture(v, tag);
    }

    /**
     * Photos are gathered from the list on the parent frame. For example, tapping B in [photo A,
     * video V, photo B] gives [A, B] with activePosition 1, and a list with only one photo opens
     * the single preview.
     */
    private void onOpenPicture(View v, Picture tag) {
        // type 1 is a video, type 0 is a photo
        if (Picture.TYPE_VIDEO == tag.type) {
            openPicture(v, tag);
            return;
        }
        @SuppressWarnings("unchecked")
        ArrayList<Picture> dataSet = (ArrayList<Picture>) ((View) v.getParent()).getTag();
        int countJPEG = 0;
        for (Picture item : dataSet) {
            if (item.type == Picture.TYPE_PICTURE) {
                countJPEG++;
            }
        }
        if (countJPEG > 1) {
            ArrayList<Picture> arrayList = new ArrayList<>(countJPEG);
            int activePosition = 0;
            for (Picture item : dataSet) {
                if (item.type == Picture.TYPE_PICTURE) {
                    // The comparison is by identity, so if the same object appears twice, the
                    // later index wins because each match overwrites activePosition.
                    if (item == tag) {
                        activePosition = arrayList.size();
                    }
                    arrayList.add(item);
                }
            }
            if (arrayList != null && !arrayList.isEmpty()) {
                openGalleryPictures(v, arrayList, activePosition);
            }

        } else {
            openPicture(v, tag);
        }
    }

    /**
     * Returns without opening anything or sending an event when the tag or its url is null.
     */
    public void openPicture(View view, Picture tag) {
        if (tag == null || tag.url == null) return;

        String category;
        if (Picture.TYPE_VIDEO == tag.type) {
            openVideoFragment(tag);
            category = "gallery-video";
        } else {
            openPicture(tag);
            category = "gallery-image";
        }

        sendEventStatistics(view, tag, category);
    }

    /**
     * Sends a pages/button-click event whose label joins entity_id and the picture url, passing
     * entity.id as the value.
     */
    private void sendEventStatistics(View view,  Picture picture, String category) {
        TrackerEvent trackerEvent = new TrackerEvent(TrackerHelper.getTracker(view), "pages", "button-click", category, EntityType.entityType2entityHttpName(entity.entityType),
                TrackerEventHelper.appendLabelParameter(TrackerEventHelper.makeLabelParameter("entity_id", String.valueOf(entity.id)),
                TrackerEventHelper.makeLabelParameter("url", picture.url)), entity.id);
        TrackerEventHelper.sendEventStatistics(trackerEvent);
    }

    /**
     * Retries a failed load once with a fallback URL. The retry is made without a listener, so a
     * second failure does not trigger another attempt.
     */
    private static class RepeatableImageLoadingListener implements ImageLoadingListener {
        private final String reserved;

        public RepeatableImageLoadingListener(String reserved) {
            this.reserved = reserved;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // A null or empty fallback leaves the failed load as it is.
            if (reserved == null || reserved.length() == 0) {
                return; // no fallback url to retry with
            }
            ImageView imageView = (ImageView) view;
            final _Application application = (_Application) view.getContext().getApplicationContext();
            ImageLoader imageLoader = application.getImageLoader();

            // These options match the video options but are rebuilt on every failure rather than
            // cached.
            DisplayImageOptions.Builder builder = application.generateDefaultImageOptionsBuilder();
            builder.cacheInMemory(false);
            ColorDrawable clrDrawable = new ColorDrawable(application.getResources().getColor(R.color.date_header_bk_color));
            builder.showImageOnLoading(clrDrawable);
            builder.showImageForEmptyUri(clrDrawable);
            builder.showImageOnFail(clrDrawable);
            builder.considerExifParams(true);
            DisplayImageOptions options = builder.build();

            imageLoader.displayImage(reserved, imageView, options);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

    }

    /**
     * Fetched from the application on first use and reused for every cell.
     */
    private ImageLoader imageLoader;

    private ImageLoader getImageLoader(_Application application) {
        if (imageLoader == null) {
            imageLoader = application.getImageLoader();
        }
        return imageLoader;
    }

    /**
     * Built once per helper and used for all photo cells. A stub drawable is shown while loading,
     * for an empty URI and on failure.
     */
    private DisplayImageOptions pictureDisplayOptions;

    private DisplayImageOptions getPictureDisplayImageOptions(_Application application) {
        if (pictureDisplayOptions == null) {
            final DisplayImageOptions.Builder builder = application.generateDefaultImageOptionsBuilder();
            builder.cacheInMemory(false);
            builder.considerExifParams(true);
            builder.showImageOnLoading(R.drawable.ic_gallery_stub);
            builder.showImageForEmptyUri(R.drawable.ic_gallery_stub);
            builder.showImageOnFail(R.drawable.ic_gallery_stub);

            pictureDisplayOptions = builder.build();
        }
        return pictureDisplayOptions;
    }

    /**
     * Built once per helper and used for video thumbnails; a flat colour fills the cell while
     * loading, for an empty URI and on failure.
     */
    private DisplayImageOptions videoDisplayOptions;

    private DisplayImageOptions getVideoDisplayImageOptions(_Application application) {
        if (videoDisplayOptions == null) {
            DisplayImageOptions.Builder builder = application.generateDefaultImageOptionsBuilder();
            builder.cacheInMemory(false);
            builder.considerExifParams(true);
            ColorDrawable clrDrawable = new ColorDrawable(application.getResources().getColor(R.color.date_header_bk_color));
            builder.showImageOnLoading(clrDrawable);
            builder.showImageForEmptyUri(clrDrawable);
            builder.showImageOnFail(clrDrawable);

            videoDisplayOptions = builder.build();
        }

        return videoDisplayOptions;
    }


    /**
     * Adds one row for pictures[startIndex, endIndex). leftMargin, which is the default_indent
     * value, sets the row's side margins. Each cell gets zero width with weight 1/rowCount, so the
     * cells split the width equally, and the cells use a smaller indent scaled from 1 by Density.
     */
    private View addPicturesLine(LinearLayout parentLayout, int leftMargin, ArrayList<Picture> pictures, int startIndex, int endIndex, int rowCount) {

        Context context = parentLayout.getContext();
        LinearLayout lineLayout = new LinearLayout(context);

        LinearLayout.LayoutParams horizontalItemParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This params object is shared by every cell in the row, so all cells get the same weight.
        horizontalItemParams.weight = 1.0f / rowCount;

        final _Application application = (_Application) context.getApplicationContext();

        ImageLoader imageLoader = getImageLoader(application);
        DisplayImageOptions photoDisplayOptions = getPictureDisplayImageOptions(application);

        int defaultIndentValue = Density.getIntValue(application, 1);
        for (int column = startIndex; column < endIndex; column++) {
            final Picture item = pictures.get(column);
            View view;
            if (item.type == Picture.TYPE_VIDEO) {
                view = addVideoItem(parentLayout.getContext(), item, pictures, defaultIndentValue);
            } else {
                view = addPictureItem(parentLayout, item, imageLoader, photoDisplayOptions, pictures, defaultIndentValue);
            }
            lineLayout.addView(view, horizontalItemParams);

        }

        // fill the rest of an incomplete row with an empty spacer
        int countInRow = endIndex - startIndex;
        // With rowCount 3 and two items, the spacer gets weight 1 - 2/3 = 1/3, so the two cells
        // keep the same width as cells in full rows.
        if (countInRow < rowCount) {
            LinearLayout.LayoutParams horizontalLayoutParams = new LinearLayout.LayoutParams(0, 1);
            horizontalLayoutParams.weight = 1.0f - ((float) countInRow) / rowCount;
            lineLayout.addView(new View(context), horizontalLayoutParams);
        }

        LinearLayout.LayoutParams verticalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        verticalParams.leftMargin = leftMargin;
        verticalParams.rightMargin = leftMargin;
        parentLayout.addView(lineLayout, verticalParams);

        return lineLayout;

    }

    /**
     * Opens the multi-image preview on activePosition and records the event for the photo at that
     * position.
     */
    private void openGalleryPictures(View view, ArrayList<Picture> pictures, int activePosition) {
        MultiImagePreview imagePreview = new MultiImagePreview();
        imagePreview.setData(pictures, activePosition, baseFragment.getTitle());
        baseFragment.setSaveView(true);
        baseFragment.openDetailFragment(imagePreview, "ImagePreview");

        Picture picture = pictures.get(activePosition);
        sendEventStatistics(view, picture, "gallery-image");
    }

    /**
     * Opens a single image preview, using the hosting fragment's title when the picture's title is
     * empty.
     */
    private void openPicture(Picture tag) {
        ImagePreview imagePreview = new ImagePreview();
        CharSequence title;
        if (TextUtils.isEmpty(tag.title)) {
            title = baseFragment.getTitle();
        } else {
            title = tag.title;
        }
        imagePreview.setData(tag.url, title);

        baseFragment.setSaveView(true);
        baseFragment.openDetailFragment(imagePreview, "ImagePreview");
    }

    private View addPictureItem(LinearLayout parentContainer, Picture item, ImageLoader imageLoader, DisplayImageOptions photoDisplayOptions, ArrayList<Picture> pictures, int defaultIndentValue) {
        final ImageView image = createPictureImageView(parentContainer.getContext(), item);
        imageLoader.displayImage(item.url, image, photoDisplayOptions);
        FrameLayout frame = new FrameLayout(parentContainer.getContext());

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.leftMargin = defaultIndentValue;
        frameLayoutParams.rightMargin = defaultIndentValue;
        frameLayoutParams.bottomMargin = defaultIndentValue;
        frameLayoutParams.topMargin = defaultIndentValue;
        frame.addView(image, frameLayoutParams);
        frame.setTag(pictures);
        return frame;
    }

    /**
     * Opens the video preview with the same title fallback. emulateClick(true) is set only when a
     * YouTube id can be extracted from the url.
     */
    private void openVideoFragment(Picture picture) {
        VideoPreview videoPreview = new VideoPreview();
        CharSequence title;
        if (TextUtils.isEmpty(picture.title)) {
            title = baseFragment.getTitle();
        } else {
            title = picture.title;
        }
        String url = picture.url;
        videoPreview.setData(url, title);

        String videoId = YouTubeHelper.extractVideoIdFromUrl(url);
        if (videoId != null) {
            videoPreview.emulateClick(true);
        }

        baseFragment.setSaveView(true);
        baseFragment.openDetailFragment(videoPreview, "VideoPreview");
    }

    private void openVideoIntent(String url) {
        try {
            final String videoId = YouTubeHelper.extractVideoIdFromUrl(url);
            final Intent intent;
            if (videoId != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                intent.putExtra("VIDEO_ID", videoId);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                final String type;
                if (url.endsWith("mp4")) {
                    type = "video/mp4";
                } else {
                    type = "video/*";
                }
                intent.setDataAndType(Uri.parse(url), type);
            }
            baseFragment.getActivity().startActivity(intent);
        } catch (Throwable throwable) {
            TrackerExceptionHelper.sendExceptionStatistics(TrackerHelper.getTracker(baseFragment.getContext()), throwable, false);
        }
    }


}
