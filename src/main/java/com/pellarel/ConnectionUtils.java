package com.pellarel;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device is online.
 */
public final class ConnectionUtils {
    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface can be read: offline
        }
        return false;
    }
}
