package ru.beldelix;

import java.io.File;

/**
 * Accepts the regular files whose names start with the prefix and end with the suffix.
 */
public class FileFilter implements java.io.FileFilter {
    private final String prefix;
    private final String suffix;

    public FileFilter(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public boolean accept(File file) {
        String name = file.getName();
        return file.isFile() && name.startsWith(prefix) && name.endsWith(suffix);
    }
}
