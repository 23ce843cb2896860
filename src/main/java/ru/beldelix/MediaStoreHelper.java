/*
 * Resolves image content Uris to file paths, copies a picked image into a local directory as a
 * plain copy or re-encoded as JPEG, and builds intents for picking from the gallery, taking a
 * photo and viewing a file. getImageUri returns a path string and fills a display name, in the
 * form that both handleGalleryFile variants take as their path and displayName arguments. Those
 * variants choose an output name, open a source stream and write it with copyStream. For gallery3d
 * Uris they first try an asset file descriptor, and otherwise use getInputStream's chain of
 * fallbacks. Copy errors are swallowed, so callers get a File that may be empty or absent.
 */
package ru.beldelix;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.cymevo.ApplicationFileProvider;

public class MediaStoreHelper {
    /**
     * handleGalleryFile uses this prefix to pick the asset-descriptor route. getImageUri rewrites
     * com.android.gallery3d provider Uris into strings that start with it.
     */
    public static final String gallery3dPath = "content://com.google.android.gallery3d";

    /**
     * Returns the DATA column of the first row only when its MIME type starts with "image". It
     * returns null when the query gives no cursor or no rows, or the type is not an image. A
     * missing column makes getColumnIndexOrThrow throw IllegalArgumentException to the caller, and
     * the finally block still closes the cursor.
     */
    public static final String getImagePath(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE}, null, null, null);
        String path = null;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    String mime = cursor.getString(cursor.getColumnIndexOrThrow(MediaColumns.MIME_TYPE));
                    if(mime != null && mime.startsWith("image"))
                        path = cursor.getString(cursor.getColumnIndexOrThrow(MediaColumns.DATA));
                }
            } finally {
                cursor.close();
            }
        }
        return path;
    }

    public static final String getImageUri(Context context, Uri uri, StringBuilder displayName) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.MIME_TYPE, OpenableColumns.DISPLAY_NAME}, null, null, null);
        String path = uri.toString();
        boolean gallery3d = path.startsWith("content://com.android.gallery3d.provider");
        if(gallery3d) {
            path = path.replace("com.android.gallery3d", "com.google.android.gallery3d");
            // The query runs even for gallery3d Uris, so its cursor must still be closed here.
            if (cursor != null)
                cursor.close();
        } else {
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // getColumnIndex returns -1 instead of throwing, so providers lacking a column
                    // fall through to the Uri string.
                    int displayNameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (-1 != displayNameColumn) {
                        if (null != displayName) {
                            String t = cursor.getString(displayNameColumn);
                            if (null != t) {
                                displayName.setLength(0);
                                displayName.append(t);
                            }
                        }
                    }
                    if (!gallery3d) {
                        int mimeColumn = cursor.getColumnIndex(MediaColumns.MIME_TYPE);
                        int dataColumn = cursor.getColumnIndex(MediaColumns.DATA);
                        String mime = -1 == mimeColumn ? null : cursor.getString(mimeColumn);
                        if (null != mime && mime.startsWith("image") && -1 != dataColumn)
                            path = cursor.getString(dataColumn);
                    }
                }
                cursor.close();
            }
        }
        // An image row can still hold a null DATA value, and this restores the Uri string in that
        // case.
        if (null == path)
            path = uri.toString();
        return path;
    }

    /**
     * The trailing $ anchors the match to the end, and matching ignores case, so "IMG.JPG"
     * matches. group(1) is the extension without its dot.
     */
    private static final Pattern imageFilePattern = Pattern.compile("\\.(jpg|png|gif|bmp|jpeg|tiff|tif|svg)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern audioFilePattern = Pattern.compile("\\.(au|audio|mp3|ogg|wma|wav|aiff)$", Pattern.CASE_INSENSITIVE);

    /**
     * A null path yields false rather than an exception.
     */
    public static final boolean isImageFile(String path) {
        return (null != path) && imageFilePattern.matcher(path).find();
    }

    public static final boolean isAudioFile(String path) {
        return (null != path) && audioFilePattern.matcher(path).find();
    }

    /**
     * The name is displayName when it already ends in an image extension. Otherwise it is
     * displayName plus "." plus the path's extension, or "jpg" if the path has none. An empty
     * displayName is replaced by the current time in milliseconds. Example: displayName "photo"
     * and path "/sdcard/a.png" give "photo.png".
     */
    public static File handleGalleryFile(Context context, Uri uri, String path, String displayName, File dir) {
        // Keeps only the last path segment, so "a/b/c.png" becomes "c.png" and the output stays
        // directly inside dir.
        displayName = fileNameOf(displayName);
        InputStream instream = null;
        FileOutputStream fos = null;
        AssetFileDescriptor assetFileDescriptor = null;
        InputStream istream = null;

        String fileName = null;
        if(null != displayName && 0 != displayName.length() && imageFilePattern.matcher(displayName).find())
            fileName = displayName;

        if(null == fileName) {
            // path must not be null: the matcher call throws NullPointerException before the try
            // block is entered.
            Matcher matcher = imageFilePattern.matcher(path);
            String ext = "jpg";
            if (matcher.find())
                ext = matcher.group(1);

            if (null == displayName || 0 == displayName.length()) {
                fileName = System.currentTimeMillis() + "." + ext;
            } else {
                fileName = displayName + "." + ext;
            }
        }

        File outputFile = new File(dir, fileName);
        try {
            // Gallery3d content is read through an asset file descriptor first. If that throws, it
            // falls back to getInputStream.
            if (path.startsWith(gallery3dPath)) {
                try {
                    final ContentResolver resolver = context.getContentResolver();
                    assetFileDescriptor = resolver.openAssetFileDescriptor(uri, "r");
                    istream = new FileInputStream(assetFileDescriptor.getFileDescriptor());
                } catch (Throwable e) {
                    System.err.print(e);
                    istream = null;
                }
                if (null == istream) {
                    instream = getInputStream(context, uri, path);
                } else {
                    instream = istream;
                }
            } else {
                instream = getInputStream(context, uri, path);
            }
            // The output file is created before copying starts. If the input stream is null or
            // copying fails, the exception is swallowed and an empty or partial file is returned.
            fos = new FileOutputStream(outputFile);
            copyStream(instream, fos);
        } catch (Throwable e) {

        } finally {
            if (null != instream) {
                closeSilently(instream);
            }
            if (null != fos) {
                closeSilently(fos);
            }
            // The descriptor is closed after the stream that wraps its file descriptor.
            if (null != assetFileDescriptor) {
                try {
                    assetFileDescriptor.close();
                } catch (IOException e) {

                }
            }
        }
        return outputFile;
    }

    /**
     * With rescale on, the image is decoded and re-encoded as JPEG at quality, which
     * Bitmap.compress takes as 0 to 100, and the name ends in "jpg". Example: "scan.PNG" matches
     * with start 4, and substring(0, 5) + "jpg" gives "scan.jpg". If decoding or compressing
     * fails, the original bytes are copied under that same .jpg name.
     */
    public static File handleGalleryFile(Context context, Uri uri, String path, String displayName, boolean rescale, int quality, File dir) {
        displayName = fileNameOf(displayName);
        InputStream instream = null;
        FileOutputStream fos = null;
        AssetFileDescriptor assetFileDescriptor = null;
        InputStream istream = null;

        String fileName = null;
        if(null != displayName && 0 != displayName.length()) {
            Matcher matcher = imageFilePattern.matcher(displayName);
            if(matcher.find())
                fileName = rescale ? displayName.substring(0, matcher.start() + 1) + "jpg" : displayName;
        }

        if(null == fileName) {
            String ext = "jpg";
            // When rescaling, the path's extension is ignored because the output is meant to be
            // JPEG.
            if(!rescale) {
                Matcher matcher = imageFilePattern.matcher(path);
                if (matcher.find())
                    ext = matcher.group(1);
            }
            if (null == displayName || 0 == displayName.length()) {
                fileName = System.currentTimeMillis() + "." + ext;
            } else {
                fileName = displayName + "." + ext;
            }
        }

        File outputFile = new File(dir, fileName);
        // Falls back to a plain copy when rescaling is off or fails
        boolean savePhotoOrig = true;
        try {
            if (path.startsWith(gallery3dPath)) {
                try {
                    ContentResolver resolver = context.getContentResolver();
                    assetFileDescriptor = resolver.openAssetFileDescriptor(uri, "r");
                    istream = new FileInputStream(assetFileDescriptor.getFileDescriptor());
                } catch (Throwable e) {
                    System.err.print(e);
                    istream = null;
                }
                if (null == istream) {
                    instream = getInputStream(context, uri, path);
                } else {
                    instream = istream;
                }
            } else {
                instream = getInputStream(context, uri, path);
            }

            if(rescale) {
                try{
                    // decodeStream returns null for undecodable data. The next compress call then
                    // throws, the catch logs it, and savePhotoOrig stays true.
                    Bitmap bmp = BitmapFactory.decodeStream(instream, null, null);
                    fos = new FileOutputStream(outputFile);
                    // compress returns false on failure, which turns savePhotoOrig back on for the
                    // plain copy.
                    savePhotoOrig = !bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                } catch(Throwable e) {
                    System.err.print(e);
                }
            }
            if(savePhotoOrig) {
                if(rescale) {
                    // Decoding consumed the stream, so the copy starts from a fresh one.
                    closeSilently(instream);
                    instream = getInputStream(context, uri, path);
                }
                // Closes any partly written JPEG stream so that the new FileOutputStream truncates
                // the file. closeSilently ignores null when rescale is off.
                closeSilently(fos);
                fos = new FileOutputStream(outputFile);
                copyStream(instream, fos);
            }
        } catch (Throwable e) {

        } finally {
            if (null != instream) {
                closeSilently(instream);
            }
            if (null != fos) {
                closeSilently(fos);
            }
            if (null != assetFileDescriptor) {
                try {
                    assetFileDescriptor.close();
                } catch (IOException e) {

                }
            }
        }
        return outputFile;
    }

    /**
     * Tries four sources in order: path as an existing local file, the Uri as a java.net.URL, path
     * parsed as a content Uri, then the Uri through the resolver. The URL route works only for
     * schemes java.net.URL knows, and "content" throws there. It returns null when every attempt
     * fails, and a null path is caught by the first try.
     */
    private static InputStream getInputStream(Context context, Uri uri, String path) {
        InputStream is = null;
        try {
            File checkFile = new File(path);
            if (checkFile.exists()) {
                return new FileInputStream(checkFile);
            }
        } catch (Throwable e) {
            System.err.print(e);
        }
        try {
            URL url = new URL(uri.toString());
            return url.openStream();
        } catch (Throwable e) {
            try {
                return context.getContentResolver().openInputStream(Uri.parse(path));
            } catch (Throwable e2) {
                try {
                    return context.getContentResolver().openInputStream(uri);
                } catch (Throwable t) {

                }
            }
        }
        return is;
    }

    /**
     * Wraps a GET_CONTENT request for any image type in a chooser titled with text, and returns
     * null if building it throws.
     */
    public static Intent getGalleryIntent(CharSequence text) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            return Intent.createChooser(intent, text);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The camera app writes its photo to uri. The read-grant flag lets the receiver access that
     * Uri, and any exception while building the intent returns null.
     */
    public static Intent getCameraIntent(Uri uri) {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intent;
        } catch (Throwable e) {
            return null;
        }
    }

    public static  Intent createOpenFileIntent(File file){
        Uri contentUri = ApplicationFileProvider.getPictureUri(file, 0);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        String extension = MimeTypeMap.getFileExtensionFromUrl(contentUri.toString());
        String type = null;
        if (!TextUtils.isEmpty(extension)) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        if (!TextUtils.isEmpty(type))
            intent.setDataAndType(contentUri, type);
        else
            intent.setDataAndType(contentUri, "*/*");

        // NEW_TASK lets the intent be started from a non-activity Context, and the grant lets the
        // viewer read the Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Passes null through; otherwise keeps only the final name segment.
     */
    private static String fileNameOf(String name) {
        return null == name ? null : new File(name).getName();
    }

    private static void closeSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Copies in 32 KiB chunks until read returns -1, then flushes. Neither stream is closed, and
     * the method either returns true or throws IOException.
     */
    public static boolean copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        int len;
        while ((len = is.read(buffer, 0, 32 * 1024)) != -1) {
            os.write(buffer, 0, len);
        }
        os.flush();
        return true;
    }
}
