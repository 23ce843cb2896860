package ru.cymevo;

import java.util.Date;

/**
 * Build constants. BUILD_TIME is the date shown after the version on the About screen.
 */
public final class BuildConfig {
    public static final Date BUILD_TIME = new Date(1797465600000L);
}
