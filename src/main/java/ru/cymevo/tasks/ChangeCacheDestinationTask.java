/*
 * Moves the files directly inside one directory into another on a background thread. Each file is
 * copied as a stream and its source is deleted only when the copy finished. A file that fails to
 * copy stays in the old directory.
 */
package ru.cymevo.tasks;

import android.os.AsyncTask;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ChangeCacheDestinationTask extends AsyncTask<File, Void, Void>
{
    @Override
    protected Void doInBackground(File... params) {
        try {
            // The first parameter is the old directory and the second the new one; with fewer
            // parameters the index error is caught and nothing moves.
            File oldDestination = params[0];
            File newDestination = params[1];

            // listFiles gives null when the path is not a readable directory, and moveFiles then
            // does nothing.
            File [] filesOld = oldDestination.listFiles();
            moveFiles(filesOld, newDestination, true);
        }catch(Throwable e) {
        }
        return null;
    }

    private boolean moveFiles(File [] files, File dest, boolean deleteSource) {
        if(null == files)
            return false;
        int l = files.length;
        if(0 == l)
            return true;
        for(File f : files) {
            if(null != f) {
                InputStream in = null;
                OutputStream out = null;
                boolean copied = false;
                try {
                    in = new FileInputStream(f);
                    // A file of the same name already in the destination is overwritten; a
                    // subdirectory cannot be opened as a stream, so it stays in place.
                    out = new FileOutputStream(new File(dest, f.getName()));
                    IoUtils.copyStream(in, out, null, 1024 * 4);
                    copied = true;
                }catch(Throwable e) {
                }finally {
                    IoUtils.closeSilently(in);
                    IoUtils.closeSilently(out);
                }
                // Deletion happens only after both streams are closed.
                if(deleteSource && copied)
                    f.delete();
            }
        }
        return true;
    }
}
