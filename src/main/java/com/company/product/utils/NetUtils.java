/*
 * Lists this machine's network addresses, looks up host names and checks whether hosts respond.
 * getLocalIp builds on getCurrentEnvironmentNetworkIps, asking for IPv4 only and skipping loopback
 * interfaces. If that finds nothing it falls back to the local host name's address, then to the
 * loopback address, so it never returns null. Every lookup swallows its exceptions and returns an
 * empty list, null or false instead.
 */
package com.company.product.utils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetUtils {

    /**
     * In milliseconds; used by the one-argument ping.
     */
    private static final int DEFAULT_PING_TIMEOUT = 5000;

    /**
     * An address of this machine.
     */
    public static class IpInfo {
        private final String ip;

        IpInfo(String ip) {
            this.ip = ip;
        }

        public String getIp() {
            return ip;
        }
    }

    /**
     * The addresses of this machine's network interfaces that are up.
     */
    public static List<String> getCurrentEnvironmentNetworkIps(boolean includeIpv4, boolean includeIpv6, boolean skipLoopback) {
        List<String> result = new ArrayList<>();
        try {
            // Interfaces that are down are skipped, and loopback ones too when skipLoopback is
            // set. With both include flags false the result is always empty.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || (skipLoopback && networkInterface.isLoopback())) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if ((includeIpv4 && address instanceof Inet4Address) || (includeIpv6 && address instanceof Inet6Address)) {
                        result.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            // no interfaces can be listed
        }
        return result;
    }

    /**
     * The first IPv4 address of an interface that is up and no loopback, else the address of the
     * local host name.
     */
    public static IpInfo getLocalIp() {
        List<String> addresses = getCurrentEnvironmentNetworkIps(true, false, true);
        if (!addresses.isEmpty()) {
            // Addresses keep the order of the interface enumeration, so which one counts as first
            // depends on the platform.
            return new IpInfo(addresses.get(0));
        }
        try {
            return new IpInfo(InetAddress.getLocalHost().getHostAddress());
        } catch (Exception e) {
            return new IpInfo(InetAddress.getLoopbackAddress().getHostAddress());
        }
    }

    /**
     * This machine's host name, null when it can't be told.
     */
    public static String getHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The name the address resolves to, null when it has none.
     */
    public static String getHostname(String address) {
        try {
            String hostname = InetAddress.getByName(address).getCanonicalHostName();
            // getCanonicalHostName gives back the address text when no name can be found, so text
            // equal to the input means there is no name.
            return hostname.equals(address) ? null : hostname;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean ping(String host) {
        return ping(host, DEFAULT_PING_TIMEOUT);
    }

    /**
     * Whether the host answers within the timeout (milliseconds).
     */
    public static boolean ping(String host, Integer timeout) {
        try {
            return InetAddress.getByName(host).isReachable(timeout);
        } catch (Exception e) {
            return false;
        }
    }
}
