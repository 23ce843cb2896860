/*
 * Polls a push server in the background and turns each new message into a notification. Callers
 * such as WifiReceiver queue work through enqueueWork, and onHandleWork runs checkPushes.
 * checkPushes stamps the check time under "sdx", reads the highest stored push id, fetches recent
 * messages and posts a Notification for each message with a larger id. checkPushedAvailable reads
 * the same "sdx" stamp to allow at most one check per 20 minutes.
 */
package ru.cymevo.svc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;

import ru.cymevo.Config;
import ru.cymevo._Application;
import ru.cymevo.database.DbPushesIdsHelper;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.JsonObjectParser;
import ru.cymevo.utils.GlobalContext;

public class PushCheckServiceNew extends JobIntentService {

    /**
     * JobIntentService groups queued work by this id, so it must stay the same on every call for
     * this service.
     */
    private static final int JOB_ID = 2017;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, PushCheckServiceNew.class, JOB_ID, work);
    }

    public static boolean checkPushedAvailable()
    {
        SharedPreferences preferences = Config.getSharedPreferences((_Application)GlobalContext.getApplication());
        if(!preferences.getBoolean("push_enable", false))
            return false;

        // Example: a check stamped 25 minutes ago gives 1,500,000 ms, above the 1,200,000 ms
        // window, so a new check is allowed.
        long time = preferences.getLong("sdx", 0);
        long curTime = System.currentTimeMillis();

        // available if never checked or last check was more than 20 minutes ago
        return !(time > 0 && (curTime - time) <= 1000 * 60 * 20);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Any throwable from the check is swallowed, so the job ends normally.
        try {
            checkPushes();
        } catch (Throwable e) {
        }
    }

    /**
     * Returns false when push is disabled or there is no usable push id, and true otherwise, even
     * if the request or parsing fails; the early returns leave the do/while(false) block directly.
     */
    private boolean checkPushes() {
        final _Application application = (_Application) GlobalContext.getApplication();

        final SharedPreferences preferences = Config.getSharedPreferences(application);
        if (!preferences.getBoolean("push_enable", false))
            return false;

        do {
            // The stamp is written before the request, so a failed request still counts as a check
            // for both rate limits; commit writes it synchronously.
            preferences.edit().putLong("sdx", System.currentTimeMillis()).commit();

            Logger logger = application.getExtendedLog();

            SharedPreferences prefs = Config.getSharedPreferences(application);
            if (!prefs.getBoolean("push_enable", false))
                return false;

            if (null != logger)
                logger.info("PUSH: Check pushes");

            // A null id means none has been obtained, and -1 is also rejected.
            Long pid = GlobalContext.getPushId();
            if (null == pid)
                return false;

            if (-1L == pid)
                return false;

            // The highest id already in the database is passed as push_message_id and reused below
            // to drop messages that are not newer.
            long lastPushId = DbPushesIdsHelper.max(application.getDbHelper().getReadableDatabase());

            String url = "https://api.pushservice.example/api/devices/Token/push?days=2&max=3&push_message_id=" + lastPushId;
            // The "Token" path segment becomes the device's push id.
            url = url.replace("Token", pid.toString());
            HttpClient.Result result = HttpClient.execute(url, 2000, 5000, false, false, null, new JsonObjectParser(1));
            // An rc of 0 marks success, and the parser's data is then read as a JSON array of
            // message objects.
            if (0 == result.rc) {
                JSONArray a = (JSONArray) result.parseData;
                if (null != a) {
                    String icon = null;
                    {
                        String stag = "201";
                        int sl = 2;
                        if (sl == stag.length() && stag.regionMatches(0, "30", 0, sl))
                            icon = String.valueOf((char) 0x23f3);
                    }
                    for (int i = 0, sz = a.length(); i < sz; ++i) {
                        JSONObject o = a.optJSONObject(i);
                        if (null != o) {
                            String push_id = o.optString("push_id", null);
                            long pushId;
                            try {
                                // A missing push_id (null) or a non-numeric one makes parseLong
                                // throw, and that entry is skipped.
                                pushId = Long.parseLong(push_id, 10);
                            } catch (Throwable e) {
                                continue;
                            }
                            if (0 != pushId) {
                                // Example: with lastPushId 40, entries 39 and 40 are skipped and
                                // 41 is shown; an id of 0 is always skipped.
                                if (pushId <= lastPushId)
                                    continue;
                            } else
                                continue;
                            HashMap<String, String> notData = new HashMap<String, String>();
                            notData.put("push_id", push_id);
                            String msg = o.optString("alert", null);
                            if (null != msg)
                                notData.put("alert", msg);
                            // open_id is always put in the map, as "0" when absent, while alert,
                            // table and sent_at are added only when present.
                            long open_id = o.optLong("open_id", 0);
                            notData.put("open_id", String.valueOf(open_id));
                            String table = o.optString("table", null);
                            if (null != table)
                                notData.put("table", table);
                            String sentAt = o.optString("sent_at", null);
                            if (null != sentAt)
                                notData.put("sent_at", sentAt);

                            Notification n = new Notification();
                            n.send(GlobalContext.getApplication(), notData, icon);
                        }
                    }
                }
            }

        } while (false);
        return true;
    }
}
