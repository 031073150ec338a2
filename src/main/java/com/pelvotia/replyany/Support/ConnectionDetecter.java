/*
 * Checks for an active network through the system ConnectivityManager obtained from the stored
 * Context, querying afresh on each call.
 */
package com.pelvotia.replyany.Support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetecter {

    private Context context;

    public ConnectionDetecter(Context context) {
        this.context = context;
    }

    /**
     * Yields false only when the service or the active network info is null; any non-null active
     * network returns true, because the WIFI check, the MOBILE check and the fallback all return
     * true.
     */
    public boolean isInternetConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo != null) {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) return true;
                if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) return true;
                return true;
            }
        }
        return false;
    }

}
