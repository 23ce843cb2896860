package ru.beldelix;

import java.io.File;

public class FileHelper {
    /**
     * A new empty file in the directory, named prefix + random + suffix; with createDir the
     * directory is made first when missing. Null when the file cannot be made.
     */
    public static File createTempFile(File dir, String prefix, String suffix, boolean createDir) {
        try {
            if (createDir && null != dir && !dir.exists()) {
                dir.mkdirs();
            }
            return File.createTempFile(prefix, suffix, dir);
        } catch (Throwable e) {
            return null;
        }
    }
}
