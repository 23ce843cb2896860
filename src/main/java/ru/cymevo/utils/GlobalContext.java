/*
 * Holds process-wide state in static fields: the Application, version info, server data, device
 * id, social-network auth data, location, push id and the server time zone. Most accessors just
 * read or write a field. The push id and the time zone are also saved in the shared preferences
 * obtained through Config, so setApplication has to run first. setApplication restores the saved
 * zone string under "time_zone1", and setServerTimeZone(String) saves each change back.
 */
package ru.cymevo.utils;

import android.app.Application;
import android.location.Location;
import android.text.TextUtils;

import java.util.TimeZone;

import ru.cymevo.Config;
import ru.cymevo.data.ApplicationVersion;
import ru.cymevo.data.RootData;
import ru.cymevo.data.SocialNetworkAuthData;

/** Контейнер для хранения глобальных данных приложения */ 
public class GlobalContext
{
    private static Application m_application;
    //Информация о версиях приложении
    private static ApplicationVersion m_applicationVersion;
    //Данные, полученные от сервера
    private static RootData m_rootData;
    //Идентификатор устройства
    private static String m_deviceId;
    //Данные авторизации полученные от социальной сети
    private static SocialNetworkAuthData m_socialNetAuthData = new SocialNetworkAuthData();

    private static Location m_location;

    private static Long m_pushId;

    public static void setApplicationVersion(ApplicationVersion applicationVersion)
    {
        m_applicationVersion = applicationVersion;
    }

    /** Устанавливает данные полученные с сервера */
    public static void setRootData(RootData rootData)
    {
        m_rootData = rootData;
    }


    /** Возвращает данные полученные с сервера */
    public static RootData getRootData()
    {
        return m_rootData;
    }

    public static ApplicationVersion getApplicationVersion() { return m_applicationVersion; }

    public static void setDeviceId(String deviceId) { m_deviceId = deviceId; }

    public static String getDeviceId() { return m_deviceId; }

    public static String getBaseUserId() { return m_socialNetAuthData.baseUserId; }

    public static String getUserId() { return m_socialNetAuthData.userId; }

    public static String getUserToken() { return m_socialNetAuthData.apiAccessToken; }

    public static SocialNetworkAuthData getSocialNetAuthData() { return m_socialNetAuthData; }

    public static void setSocialNetAuthData(SocialNetworkAuthData socialNetAuthData)
    {
        m_socialNetAuthData = socialNetAuthData;
    }

    public static Application getApplication()
    {
        return m_application;
    }

    public static void setApplication(Application application)
    {
        // The Application is stored first because setServerTimeZone(String) needs it to save to
        // preferences. When nothing was saved, the default string equals the current one, so
        // nothing is rebuilt or written.
        m_application = application;
        setServerTimeZone(Config.getSharedPreferences(m_application).getString("time_zone1", m_serverDefaultTimeZoneString));
    }

    public static Location getLocation() { return m_location; }

    public static void setLocation(Location loc) { m_location = loc; }

    public static Long getPushId()
    {
        // Loaded once, lazily, from the preference key "pdi", where -1 means no id is stored. With
        // no Application set, this returns null.
        if (null == m_pushId && null != m_application)
        { m_pushId = Config.getSharedPreferences(m_application).getLong("pdi", -1); }
        return m_pushId;
    }

    public static void setPushId(Long pushId)
    {
        m_pushId = pushId;
        if (null != m_application)
        { Config.getSharedPreferences(m_application).edit().putLong("pdi", pushId).commit(); }
    }

    public static void deletePushId()
    {
        if (null != m_application)
        {
            Config.getSharedPreferences(m_application).edit().remove("pdi").commit();
            // Set to -1L rather than null, so getPushId does not read preferences again. With no
            // Application, neither the preference nor the field changes.
            m_pushId = -1L;
        }
    }

    public static final String m_serverDefaultTimeZoneString = "GMT+03:00";
    private static String m_serverTimeZoneString = m_serverDefaultTimeZoneString;
    private static TimeZone m_serverTimeZone = TimeZone.getTimeZone(m_serverTimeZoneString);

    public static TimeZone getServerTimeZone()
    {
        return m_serverTimeZone;
    }

    public static void setServerTimeZone(TimeZone timeZone)
    {
        m_serverTimeZone = timeZone;
        // Only the fields in memory change here; unlike the String overload, nothing is saved. The
        // display name becomes the string that later String calls compare against.
        m_serverTimeZoneString = timeZone.getDisplayName();
    }

    public static void setServerTimeZone(String timeZoneGMTString)
    {
        if (true == TextUtils.isEmpty(timeZoneGMTString)) return;
        // Example: with the current string "GMT+03:00", passing "GMT+05:00" rebuilds the zone and
        // saves it, while passing "GMT+03:00" again does nothing.
        if (0 != timeZoneGMTString.compareTo(m_serverTimeZoneString))
        {
            try
            {
                // Both fields are set before the save, so a save failure, which the empty catch
                // swallows, still leaves the new zone in use.
                m_serverTimeZone = TimeZone.getTimeZone(timeZoneGMTString);
                m_serverTimeZoneString = timeZoneGMTString;
                Config.putString(Config.getSharedPreferences(m_application), "time_zone1", timeZoneGMTString);
            }
            catch(Throwable e)
            {
            }
        }
    }

}
