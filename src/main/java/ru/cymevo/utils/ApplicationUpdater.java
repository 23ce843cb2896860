/*
 * Reads the stored application update type and keeps it within the known UpdateType constants.
 */
package ru.cymevo.utils;

import ru.cymevo._Application;
import ru.cymevo.database.DbOptionsHelper;

public class ApplicationUpdater {

    public static class UpdateType {
        public final static int Default = 0;
        public final static int Private = 1;
        public final static int Yandex = 2;

        final static int MaxValue = Yandex;
    }


    public static int getUpdateType(_Application application) {
        int type = DbOptionsHelper.getInt(application.getDbHelper().getReadableDatabase(),
                "application_update_type", 0);

        // Only values above MaxValue (2) fall back to Default; a missing option reads as 0.
        if(UpdateType.MaxValue < type) {
            type = UpdateType.Default;
        }
        return type;
    }
}
