/*
 * Extracts a zip archive into a folder, and packs a list of files into a new archive. unzip checks
 * every entry's canonical path against the target folder before writing it. zip stores each file
 * under its bare name, so the folder structure is flattened.
 */
package ru.beldelix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    private static final int BUFFER_SIZE = 4096;


    /**
     * Entry names are appended to _targetLocation as they are, so it must end with a separator.
     * Any error, including a rejected entry, ends extraction and is thrown to the caller; files
     * already written stay.
     */
    public static void unzip(String _zipFile, String _targetLocation) throws IOException {
        try {
            //create target location folder if not exist
            File file = new File(_targetLocation);
            if (!file.isDirectory())
                file.mkdirs();

            // Canonical form resolves .. and links, so an entry like ../x lands outside basePrefix
            // and is rejected; the added separator keeps a sibling such as /data/outX from passing
            // as inside /data/out.
            final String basePath = file.getCanonicalPath();
            final String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

            ZipInputStream zin = new ZipInputStream(new FileInputStream(_zipFile));
            try {
                ZipEntry ze;
                while ((ze = zin.getNextEntry()) != null) {
                    // The path is built from the raw target string, while the check compares
                    // canonical forms; an entry that resolves to the folder itself is allowed.
                    String path = _targetLocation + ze.getName();
                    final String canonicalPath = new File(path).getCanonicalPath();
                    if (!canonicalPath.equals(basePath) && !canonicalPath.startsWith(basePrefix))
                        throw new IOException("Zip entry outside target folder: " + ze.getName());
                    if (ze.isDirectory()) {
                        File unzipFile = new File(path);

                        if (!unzipFile.isDirectory())
                            unzipFile.mkdirs();
                    } else {
                        //file
                        FileOutputStream fout = new FileOutputStream(path, false);
                        try {
                            // Bytes are copied one at a time, and read() returns -1 at the end of
                            // the current entry, not the end of the archive.
                            for (int c = zin.read(); c != -1; c = zin.read()) {
                                fout.write(c);
                            }
                            zin.closeEntry();
                        } finally {
                            fout.close();
                        }
                    }
                }
            } finally {
                zin.close();
            }
        }
        catch (IOException e) {
            throw e;
        }
    }

    public static void zip(final File[] files, final File zipFile) throws IOException {
        BufferedInputStream origin;
        final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            final byte data[] = new byte[BUFFER_SIZE];

            // Entry names come from getName alone, so two files with the same name make
            // putNextEntry fail with a ZipException.
            for (final File fileToZip : files) {
                final FileInputStream fi = new FileInputStream(fileToZip);
                origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try {
                    final String unmodifiedFilePath = fileToZip.getName();
                    final ZipEntry entry = new ZipEntry(unmodifiedFilePath);
                    out.putNextEntry(entry);
                    int count;
                    // Data moves in BUFFER_SIZE chunks; each input is closed in finally even if
                    // writing fails, and closing out finishes the archive.
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                }
                finally {
                    origin.close();
                }
            }
        }
        finally {
            out.close();
        }
    }
}
