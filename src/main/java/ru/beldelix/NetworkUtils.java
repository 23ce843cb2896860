/*
 * Checks whether any network is connected and whether airplane mode is on. isNetworkConnected also
 * records its outcome in NetworkState on every path, including null input and thrown exceptions.
 */
package ru.beldelix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

final public class NetworkUtils {

    /**
     * From API 21 it returns true if any network reports CONNECTED. Below that, only the active
     * network's isConnected counts. A null context or ConnectivityManager records Disconnected
     * with Error.Error and returns false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (null == context) {
            NetworkState.setState(NetworkState.State.Disconnected, NetworkState.Reason.NetUtilCheck, NetworkState.Error.Error);
            return false;
        }

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == connectivityManager) {
                NetworkState.setState(NetworkState.State.Disconnected, NetworkState.Reason.NetUtilCheck, NetworkState.Error.Error);
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 21 => Android 5.0 Lollipop
                Network[] networks = connectivityManager.getAllNetworks();
                if (null != networks) {
                    for (Network network : networks) {
                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                        if (null != networkInfo && NetworkInfo.State.CONNECTED == networkInfo.getState()) {
                            NetworkState.setState(NetworkState.State.Connected, NetworkState.Reason.NetUtilCheck, NetworkState.Error.Success);
                            return true;
                        }
                    }
                }
                NetworkState.setState(NetworkState.State.Disconnected, NetworkState.Reason.NetUtilCheck, NetworkState.Error.Error);
                return false;
            } else {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = null != activeNetwork && activeNetwork.isConnected();
                NetworkState.setState(
                        isConnected ? NetworkState.State.Connected : NetworkState.State.Disconnected,
                        NetworkState.Reason.NetUtilCheck,
                        isConnected ? NetworkState.Error.Success : NetworkState.Error.Error);
                return isConnected;
            }
        } catch (Throwable e) {
            NetworkState.setState(NetworkState.State.Disconnected, NetworkState.Reason.NetUtilCheck, NetworkState.Error.Error);
            throw e;
        }
    }

    /**
     * Reads the setting from Settings.System before API 17 and from Settings.Global after. A
     * missing value defaults to 0, meaning off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ?
                Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0 :
                Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}
