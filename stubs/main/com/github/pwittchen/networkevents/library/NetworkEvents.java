// Stand-in for com.github.pwittchen.networkevents.library.NetworkEvents (NetworkEvents library, not served):
// between register() and unregister() it watches CONNECTIVITY_ACTION and posts a ConnectivityChanged
// with the current status to the given bus. No internet ping and no Wi-Fi scan are done.
package com.github.pwittchen.networkevents.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.github.pwittchen.networkevents.library.event.ConnectivityChanged;

import de.greenrobot.event.EventBus;

public class NetworkEvents {

    private final Context mContext;
    private final EventBus mEventBus;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mEventBus.post(new ConnectivityChanged(getConnectivityStatus()));
        }
    };

    public NetworkEvents(Context context, EventBus eventBus) {
        mContext = context;
        mEventBus = eventBus;
    }

    /**
     * Changes nothing here, so events are the same with or without it; in the library it switches
     * off the ping that tells Wi-Fi with internet from Wi-Fi without.
     */
    public NetworkEvents withoutPing() {
        return this;
    }

    public NetworkEvents withoutWifiAccessPointsScan() {
        return this;
    }

    public void register() {
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister() {
        mContext.unregisterReceiver(mReceiver);
    }

    private ConnectivityStatus getConnectivityStatus() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ConnectivityStatus.OFFLINE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityStatus.WIFI_CONNECTED : ConnectivityStatus.MOBILE_CONNECTED;
    }
}
