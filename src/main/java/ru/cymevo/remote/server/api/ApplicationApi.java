/*
 * Checks the server for the latest application version and downloads the update APK through the
 * system DownloadManager. getLastVersion never returns null: on any failure it reports the
 * installed version, so a caller comparing versions sees no update. getApk builds a file name from
 * the app label and the version stored in GlobalContext root data. It clears any old file,
 * enqueues the download into the public Downloads directory, and registers a completion receiver
 * that only unregisters itself.
 */
package ru.cymevo.remote.server.api;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import ru.cymevo.R;
import ru.cymevo.data.ApplicationVersion;
import ru.cymevo.network.HttpClient;
import ru.cymevo.parser.ApplicationVersionParser;
import ru.cymevo.utils.GlobalContext;

public class ApplicationApi 
{
    /**
     * Get latest version of application on server. (Method makes a network request!)
     *
     * @return                   Version data from the server, or the installed version if the request fails
     */
    public static ApplicationVersion getLastVersion()
    {
        StringBuilder sb = new StringBuilder(100);
        sb.append("http://api.townhub.example");
        sb.append("/api/").append("v1_01");
        sb.append("/applications/version");

        HttpClient.Result result = HttpClient.
                execute(sb.toString(),
                        5000, true, new ApplicationVersionParser());

        // A null result, a non-zero rc or missing parsed data all fall back to the installed
        // version.
        if(result == null || result.rc != 0 ||result.parseData == null)
        {
            return new ApplicationVersion(GlobalContext.getApplicationVersion().version_number, GlobalContext.getApplicationVersion().version_name);
        }

        return (ApplicationVersion)result.parseData;
    }

    public static void getApk(final Context context)
    {
        String title = getApplicationName(context);
        // GlobalContext.getRootData().lastApkVersion must already be set, normally from
        // getLastVersion; a label "Town" and version "1.2" give "Town_v1.2.apk".
        String fileName = title + "_v" + GlobalContext.getRootData().lastApkVersion.version_name + ".apk";
        Uri destination = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);
        // Removing an earlier file with the same name lets the new download take exactly that
        // path.
        if(file.exists())
            file.delete();

        StringBuilder sb = new StringBuilder(100);
        sb.append("http://api.townhub.example");
        sb.append("/").append("applications");
        sb.append("/version/download");
        // The application_id query value is the base API address string itself.
        sb.append("?application_id=").append("http://api.townhub.example");
        sb.append("&platform_name=android");
        Uri downloadUri = Uri.parse(sb.toString());
        DownloadManager.Request request = new DownloadManager.Request(
                downloadUri);
        request.setDescription(context.getResources().getString(R.string.application_update_download_title));
        request.setTitle(title);

        request.setDestinationUri(destination);
        // The notification stays visible after the download completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);

        // ACTION_DOWNLOAD_COMPLETE fires for any finished download, not only this one, so the
        // first such broadcast unregisters the receiver; it takes no other action.
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                ctxt.unregisterReceiver(this);
            }
        };

        context.registerReceiver(onComplete, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    private static String getApplicationName(Context context)
    {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the label was given as a literal string, so nonLocalizedLabel is used
        // instead of a resource lookup.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

}
