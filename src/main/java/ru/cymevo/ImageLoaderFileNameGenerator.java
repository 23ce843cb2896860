package ru.cymevo;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

class ImageLoaderFileNameGenerator implements FileNameGenerator {
    static private final String drawable = "drawable://";

    @Override
    public String generate(final String s) {
        // Drawable URIs are named by the part after the prefix; everything else by its string
        // hash.
        if (s.startsWith(drawable)) {
            return s.substring(drawable.length());
        }
        // hashCode may be negative, which gives names with a leading minus; distinct URIs can
        // share a name.
        return String.valueOf(s.hashCode());
    }
}
