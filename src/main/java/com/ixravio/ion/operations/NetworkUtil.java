package com.ixravio.ion.operations;

import com.ixravio.ion.log.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Helper class for common network operations.
 */
public class NetworkUtil {

    private static final String TAG = NetworkUtil.class.getName();

    /**
     * Helper method to get IP Address. Returns IPV4 address Network address. Might return an IPV6 address if it
     * can't find an IPV4 address for any interface.
     *
     * @return IP Address String or empty if not found.
     */
    public String getIpAddress() {
        // Stays empty when there are no interfaces, no non-loopback address, or the lookup fails.
        String ip = "";
        try {
            final List<NetworkInterface> interfaces = getInterfaces();
            for (NetworkInterface intf : interfaces) {
                final List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress address : addrs) {
                    String hostAddress = address.getHostAddress();
                    // Loopback addresses are skipped so a local-only address is never returned.
                    if (!address.isLoopbackAddress()) {

                        // default to IPv6 from last read
                        ip = hostAddress.toUpperCase();

                        // but if IPv4 is available then prefer that
                        if (address instanceof Inet4Address) {
                            // The first non-loopback IPv4 address ends the search; without one,
                            // the last non-loopback IPv6 address seen is returned.
                            return ip;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            // The failure is logged and whatever address was found so far, possibly empty, is
            // returned.
            Logger.e(TAG, "Couldn't determine IP Address", ex);
        }
        return ip;
    }

    /**
     * Returns the list of network interfaces installed in the system.
     */
    List<NetworkInterface> getInterfaces() throws SocketException {
        // May return null when the system reports no interfaces, hence the empty-list fallback.
        final Enumeration<NetworkInterface> intfs = NetworkInterface.getNetworkInterfaces();
        // An empty list lets callers iterate without a null check.
        if (intfs == null) {
            return new ArrayList<>();
        }

        return Collections.list(intfs);
    }
}
