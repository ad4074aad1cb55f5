/*
 * Checks connectivity by walking Java's network interfaces rather than through an Android service.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** True when a network interface other than loopback is up; needs no Context. */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration ends the loop at once and gives false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // An up interface only shows a link exists, not that any server can be reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces can be read: no network
        }
        return false;
    }
}
