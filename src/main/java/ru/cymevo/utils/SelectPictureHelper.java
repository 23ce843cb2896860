/*
 * Lets a fragment get a picture from the camera or the gallery through a popup menu, shows it in
 * an ImageView and reports the resulting file to an optional callback. selectImage shows the menu,
 * and onMenuItemClick adds a headless CameraFragment or GalleryFragment under the tag "opencamera"
 * or "opengallery". That fragment starts the external activity as soon as it is attached. A camera
 * result is rotated to match its EXIF orientation and re-encoded into a cache file, while a
 * gallery result is resolved and copied on the application's async executor. Each helper fragment
 * removes itself by tag once its result arrives, and reaches back to the helper for the fragment
 * manager, image view and callback.
 */
package ru.cymevo.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ru.cymevo.ApplicationFileProvider;
import ru.cymevo.R;
import ru.cymevo._AppCompatActivity;
import ru.cymevo._Application;
import ru.cymevo.tasks.IResultCallback;
import ru.beldelix.FileHelper;
import ru.beldelix.ImageHelper;
import ru.beldelix.KeyboardHelper;
import ru.beldelix.MediaStoreHelper;

public class SelectPictureHelper implements PopupMenu.OnMenuItemClickListener
{
    final Fragment m_parentFragment;
    final FragmentManager m_fragmentManager;
    final ImageView m_imageView;
    /**
     * Null when the two-argument constructor is used. Every path checks it first, so the picture
     * is then only shown, not reported.
     */
    final IResultCallback m_resultCallback;

    /**
     * Request codes for the camera and gallery activities. The onActivityResult methods below do
     * not inspect them.
     */
    private static final int RC_CAMERA = 1889;
    private static final int RC_GALLERY = 1888;

    /**
     * Success value passed to IResultCallback.onFinished. It carries the helper that produced it
     * and the final picture file.
     */
    public static final class Result extends IResultCallback.Result
    {
        public SelectPictureHelper m_owner;
        public File m_file;

        Result(SelectPictureHelper owner, File file)
        {
            m_owner = owner;
            m_file = file;
        }
    }

    /**
     * Both constructors read the support fragment manager from the parent's activity at once. The
     * parent must already be attached, or getActivity() returns null and construction throws.
     */
    public SelectPictureHelper(Fragment m_parentFragment, ImageView m_imageView)
    {
        this.m_parentFragment = m_parentFragment;
        this.m_imageView = m_imageView;
        this.m_fragmentManager = m_parentFragment.getActivity().getSupportFragmentManager();
        this.m_resultCallback = null;
    }

    public SelectPictureHelper(Fragment m_parentFragment, ImageView m_imageView, IResultCallback resultCallback)
    {
        this.m_parentFragment = m_parentFragment;
        this.m_imageView = m_imageView;
        this.m_fragmentManager = m_parentFragment.getActivity().getSupportFragmentManager();
        this.m_resultCallback = resultCallback;
    }

    public void selectImage(View view)
    {
        PopupMenu popup = createPopupMenu(view, R.menu.add_popup_menu, true);
        popup.show();
    }

    /**
     * Does nothing if either argument is null. Otherwise it loads the file at a square target
     * size, using the add_image_size dimension for both width and height.
     */
    public void showImage(File file, ImageView imageView) {
        if (file == null || imageView == null) return;
        ImageHelper.showPicture(file, new ImageSize(m_parentFragment.getResources().getDimensionPixelOffset(R.dimen.add_image_size),
                m_parentFragment.getResources().getDimensionPixelOffset(R.dimen.add_image_size)), imageView);
    }

    public static class CameraFragment extends Fragment {
        SelectPictureHelper m_owner;

        /**
         * Must be called before the fragment is attached, because onAttach may call abort() or
         * getTempDirectory() on the owner straight away.
         */
        public CameraFragment setOwner(SelectPictureHelper owner) {
            this.m_owner = owner;
            return this;
        }

        /**
         * The file the camera app is asked to write to. It is cleared once a result is taken, so a
         * repeated delivery stops at the first check.
         */
        File m_lastCapturedFile;

        /**
         * Removes this fragment and reports failure to the callback with the R.string.b2 message,
         * so a capture that never started is still answered.
         */
        private void abort() {
            m_owner.m_fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss();
            if (m_owner.m_resultCallback != null)
                m_owner.m_resultCallback.onFinished(null, new RuntimeException(
                        m_owner.m_parentFragment.getResources().getString(R.string.b2)));
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // On API 24 and later the target is named by the current time in milliseconds plus
            // ".jpg", in ApplicationFileProvider's temp directory. Earlier versions get a "tmpcam"
            // temp file in the cache directory. In both cases a null file aborts before any intent
            // is sent.
            if (Build.VERSION.SDK_INT >= 24) {
                File targetFile = ApplicationFileProvider.getTempDirectory(getActivity());
                m_lastCapturedFile = new File(targetFile, System.currentTimeMillis() + ".jpg");
            } else {
                m_lastCapturedFile = FileHelper.createTempFile(m_owner.getTempDirectory(), "tmpcam", ".jpg", true);
            }
            if (m_lastCapturedFile == null) {
                abort();
                return;
            }
            Intent photoCaptureIntent = MediaStoreHelper.getCameraIntent(ApplicationFileProvider
                    .getPictureUri(m_lastCapturedFile, 0));
            // If starting the camera activity throws for any reason, the error is logged and
            // abort() removes the fragment and reports failure.
            try {
                startActivityForResult(photoCaptureIntent, RC_CAMERA);
            } catch (Throwable ex) {
                Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
                abort();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            try {
                // A missing or empty file means nothing usable was captured. Returning here still
                // runs the outer finally, which removes the fragment, but the callback is not
                // called. On a cancelled capture the file the camera wrote is deleted.
                if (m_lastCapturedFile == null || !m_lastCapturedFile.exists() || m_lastCapturedFile.length() == 0) return;
                if (resultCode != Activity.RESULT_OK) {
                    m_lastCapturedFile.delete();
                    return;
                }
                File tmpFile = m_lastCapturedFile;
                m_lastCapturedFile = null;
                FileOutputStream out = null;
                try {
                    // Re-encodes the capture into a fresh cache file. The EXIF orientation is read
                    // from the original, and the bitmap is rotated by 90, 180 or 270 degrees to
                    // match; any other orientation value leaves it unrotated. For example, a
                    // 4000x3000 frame tagged ROTATE_90 becomes 3000x4000 before compression.
                    Bitmap src = BitmapFactory.decodeFile(tmpFile.getAbsolutePath());
                    File newFile = FileHelper.createTempFile(m_owner.getTempDirectory(), "tmpcam", ".jpg", true);
                    out = new FileOutputStream(newFile);
                    ExifInterface exifInterface = null;
                    try {
                        exifInterface = new ExifInterface(tmpFile.getAbsolutePath());
                    } catch (IOException e) {}
                    int orientation = exifInterface == null ?
                            ExifInterface.ORIENTATION_NORMAL :
                            exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    Bitmap dest = null;
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            dest = rotateBitmap(src, 90);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            dest = rotateBitmap(src, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            dest = rotateBitmap(src, 270);
                            break;
                    }
                    // rotateBitmap returns null when rotation fails, so the unrotated bitmap is
                    // written instead.
                    if (dest == null) dest = src;
                    // Writes JPEG at quality 70. The original is deleted and tmpFile switched to
                    // the new file only after compress returns. If any step above throws, tmpFile
                    // still points to the original capture, and that file is shown and reported.
                    dest.compress(Bitmap.CompressFormat.JPEG, 70, out);
                    tmpFile.delete();
                    tmpFile = newFile;
                } catch (Throwable exc) {
                    System.err.print(exc);
                } finally {
                    if (out != null) IoUtils.closeSilently(out);
                }

                m_owner.showImage(tmpFile, m_owner.m_imageView);
                if (m_owner.m_resultCallback != null) {
                    if (tmpFile == null)
                        m_owner.m_resultCallback.onFinished(null, new RuntimeException(
                                m_owner.m_parentFragment.getResources().getString(R.string.b2)));
                    else
                        m_owner.m_resultCallback.onFinished(new Result(m_owner, tmpFile), null);
                }

            } finally {
                // Looks the fragment up by its tag and removes it on every path, including the
                // early returns above.
                Fragment selectPictureFragment = m_owner.m_fragmentManager.findFragmentByTag("opencamera");
                if (selectPictureFragment != null) {
                    m_owner.m_fragmentManager.beginTransaction().remove(selectPictureFragment).commitAllowingStateLoss();
                }
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public static class GalleryFragment extends Fragment {
        SelectPictureHelper m_owner;

        public GalleryFragment setOwner(SelectPictureHelper owner) {
            this.m_owner = owner;
            return this;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            Intent galleryIntent = MediaStoreHelper.getGalleryIntent(m_owner.m_parentFragment.getString(R.string.b1));

            try {
                startActivityForResult(galleryIntent, RC_GALLERY);
            } catch (Throwable ex) {
                Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
            }
        }

        /**
         * The last accepted URI and the time it arrived, used to handle a result that is delivered
         * twice only once.
         */
        long galleryLastGetResultTime;
        String galleryLastUrl;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A cancelled or failed pick just removes this fragment, and the callback is not
            // called.
            if (resultCode != Activity.RESULT_OK) {
                Fragment selectPictureFragment = m_owner.m_fragmentManager.findFragmentByTag("opengallery");
                if (selectPictureFragment != null) {
                    m_owner.m_fragmentManager.beginTransaction().remove(selectPictureFragment).commitAllowingStateLoss();
                }

                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            try {
                Uri uri = data.getData();
                if (uri != null) {
                    String uriStr = uri.toString();
                    // Ignore the same result delivered again within a few seconds
                    if (System.currentTimeMillis() - galleryLastGetResultTime < 3 * 1000 && galleryLastUrl != null) {
                        // The window is 3000 ms and the test is exact string equality. For
                        // example, the same URI string arriving 1.5 s after the last accepted one
                        // returns here; the finally block still removes the fragment.
                        int l = galleryLastUrl.length();
                        if (uriStr.length() == l && uriStr.regionMatches(0, galleryLastUrl, 0, l)) {
                            return;
                        }
                    }
                    galleryLastGetResultTime = System.currentTimeMillis();
                    galleryLastUrl = uriStr;

                    StringBuilder info = new StringBuilder();

                    // Resolves the picked URI into a string location, and the helper may append
                    // extra details to info. All three are passed to onGetImageUri for copying. An
                    // empty result shows the R.string.b2 error toast instead, which requires the
                    // activity to be an _AppCompatActivity.
                    String url = MediaStoreHelper.getImageUri(m_owner.m_parentFragment.getActivity()
                            .getApplicationContext(), uri, info);
                    if (!TextUtils.isEmpty(url)) {
                        m_owner.onGetImageUri(uri, url, info.toString());
                        return;
                    }
                    _AppCompatActivity mycityActivity = (_AppCompatActivity)m_owner.m_parentFragment.getActivity();
                    mycityActivity.showErrorToast(R.string.b2, true);
                }
            } finally {
                Fragment selectPictureFragment = m_owner.m_fragmentManager.findFragmentByTag("opengallery");
                if (selectPictureFragment != null) {
                    m_owner.m_fragmentManager.beginTransaction().remove(selectPictureFragment).commitAllowingStateLoss();
                }
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.attach_camera:
                doOpenCamera();
                break;

            case R.id.attach_gallery:
                doOpenGallery();
                break;

            default:
                return false;
        }

        return true;
    }

    private PopupMenu createPopupMenu(View v, int menuId, boolean forceShowIcon) {
        KeyboardHelper.hideSoftKeyboard(v);
        PopupMenu popup = new PopupMenu(m_parentFragment.getActivity(), v);
        popup.inflate(menuId);
        popup.setOnMenuItemClickListener(this);

        if (forceShowIcon) {
            // Make the popup show item icons via the internal popup helper
            try {
                Field mPopup = PopupMenu.class.getDeclaredField("mPopup");
                mPopup.setAccessible(true);
                Object menuPopupHelper = mPopup.get(popup);
                Method setForceIcons = menuPopupHelper.getClass().getDeclaredMethod(
                        "setForceShowIcon", boolean.class);
                setForceIcons.invoke(menuPopupHelper, true);
            } catch (Throwable ignore) {}
        }
        return popup;
    }

    private void doOpenGallery()
    {
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state, instead of throwing. Each call adds a new fragment under the same tag.
        FragmentTransaction ft = m_fragmentManager.beginTransaction();
        ft.add(new GalleryFragment().setOwner(this), "opengallery");
        ft.commitAllowingStateLoss();
    }

    /**
     * Rotates about the origin with filtering on; createBitmap sizes the output to the rotated
     * bounds. Any failure, including a null source or running out of memory, returns null instead
     * of throwing.
     */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                    matrix, true);
        } catch (Throwable ex) {
            return null;
        }
    }

    private void doOpenCamera()
    {
        FragmentTransaction ft = m_fragmentManager.beginTransaction();
        ft.add(new CameraFragment().setOwner(this), "opencamera");
        ft.commitAllowingStateLoss();
    }

    /**
     * Copies the picked picture off the main thread on the application's executor. The three
     * arguments reach doInBackground as params[0] to params[2]. Returns at once if the parent
     * fragment is detached.
     */
    private void onGetImageUri(final Uri url, final String refererUrl, final String urlInfo)
    {
        final Activity activity = m_parentFragment.getActivity();
        if (activity == null) return;

        _Application app = (_Application)activity.getApplication();
        app.getAsyncTaskExecutor().execute(new AsyncTask<Object, Void, File>() {
            @Override
            protected File doInBackground(Object... params) {
                // First tries the overload with the extra true and 75 arguments, then the plain
                // one if that yields null. Both are given the cache directory as the target.
                File result = MediaStoreHelper.handleGalleryFile(activity, (Uri)params[0], params[1].toString(), params[2].toString(), true, 75, getTempDirectory());
                if (result == null) {
                    result = MediaStoreHelper.handleGalleryFile(activity, (Uri) params[0], params[1].toString(), params[2].toString(), getTempDirectory());
                }
                return result;
            }

            @Override
            protected void onPostExecute(File resultFile) {
                if (resultFile != null) {
                    showImage(resultFile, m_imageView);
                } else {
                    _AppCompatActivity activity = (_AppCompatActivity)m_parentFragment.getActivity();
                    if (activity != null) activity.showErrorToast(R.string.b2, true);
                }
                if (m_resultCallback != null) {
                    if (resultFile == null)
                        m_resultCallback.onFinished(null, new RuntimeException(
                                activity.getResources().getString(R.string.b2)));
                    else
                        m_resultCallback.onFinished(new Result(SelectPictureHelper.this, resultFile),
                                null);
                }
            }
        }, url, refererUrl, urlInfo);
    }

    private File getTempDirectory() {
        // The application's cache directory. It is the target for camera re-encodes, gallery
        // copies and, before API 24, camera captures.
        return GlobalContext.getApplication().getCacheDir();
    }
}
