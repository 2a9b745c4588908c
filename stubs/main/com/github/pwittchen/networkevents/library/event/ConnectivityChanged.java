// Stand-in for com.github.pwittchen.networkevents.library.event.ConnectivityChanged (NetworkEvents library, not served).
package com.github.pwittchen.networkevents.library.event;

import com.github.pwittchen.networkevents.library.ConnectivityStatus;

public class ConnectivityChanged {

    private final ConnectivityStatus mConnectivityStatus;

    public ConnectivityChanged(ConnectivityStatus connectivityStatus) {
        mConnectivityStatus = connectivityStatus;
    }

    public ConnectivityStatus getConnectivityStatus() {
        return mConnectivityStatus;
    }
}
