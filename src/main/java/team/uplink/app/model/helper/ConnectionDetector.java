/*
 * Static network checks. One reports whether the active network is usable, using the application
 * context. Another scans every network of a given context for a connection. A third classifies a
 * transport type and cellular subtype as fast or slow.
 */
package team.uplink.app.model.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import team.uplink.app.MyApplication;

public class ConnectionDetector {
    public static boolean isConnected(){
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager)
                MyApplication.Companion.getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A null ConnectivityManager or no active network leaves the result false. A network
            // must be both available and connected to count.
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    public static boolean isConnectingToInternet(Context context){
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            // Returns true on the first connected network found, and false when none is connected.
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.isConnected())
                    return true;
            }
        }
        return false;
    }

    /**
     * type is compared with NetworkCapabilities transport constants and subType with
     * TelephonyManager network types. Wi-Fi is fast. Cellular is fast except CDMA and iDEN. Any
     * other transport is slow.
     */
    public static boolean isConnectionFast(int type, int subType){
        if (type == NetworkCapabilities.TRANSPORT_WIFI) {
            return true;

        } else if (type == NetworkCapabilities.TRANSPORT_CELLULAR) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false; // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false; // ~25 kbps
                default:
                    return true;
            }
        } else {
            return false;
        }
    }
}
