package ru.cymevo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import ru.cymevo.utils.GlobalContext;

/**
 * Hands the application's files to other applications: the path of a content URI is the file's
 * absolute path ("content://" + authority + path). Other applications reach it only through a
 * granted URI permission.
 */
public class ApplicationFileProvider extends ContentProvider {

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".files";
    }

    /**
     * The mode tells where the file lies (0 the temp directory, 1 the image cache); both are
     * served the same way.
     */
    public static Uri getPictureUri(File file, int mode) {
        return Uri.parse("content://" + getAuthority(GlobalContext.getApplication()) + file.getAbsolutePath());
    }

    public static File getTempDirectory(Context context) {
        return context.getCacheDir();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), mode.contains("w")
                ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                        | (mode.contains("t") || mode.equals("w") ? ParcelFileDescriptor.MODE_TRUNCATE : 0)
                : ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
