/*
 * Reads the "country_code" option from the application's database, passing the default locale's
 * country as the fallback; the context must belong to _Application.
 */
package ru.cymevo.utils;

import android.content.Context;

import java.util.Locale;

import ru.cymevo._Application;
import ru.cymevo.database.DbOptionsHelper;

public class OptionsUtils
{
    public static String getCountryCode(Context context)
    {
        return DbOptionsHelper.getString(((_Application)context.getApplicationContext()).getDbHelper().getReadableDatabase(), "country_code", Locale.getDefault().getCountry());
    }
}
