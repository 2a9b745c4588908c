// Stand-in for com.github.pwittchen.networkevents.library.ConnectivityStatus (NetworkEvents library, not served).
package com.github.pwittchen.networkevents.library;

public enum ConnectivityStatus {
    WIFI_CONNECTED,
    MOBILE_CONNECTED,
    OFFLINE
}
