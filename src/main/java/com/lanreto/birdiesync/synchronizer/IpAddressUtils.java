/*
 * Converts IPv4 addresses between dotted text and packed ints whose lowest byte holds the first
 * octet, and compares addresses under a prefix mask built in that same byte order. resolveHost
 * turns a gateway string into address text: a literal is returned unchanged, a dotted name goes to
 * DNS, and anything still unresolved goes to NetBIOS. resolveNetbiosName chooses the NetBIOS
 * answer that shares a subnet with one of the device's interface addresses, using toIntAddress,
 * netmaskToInt and isSameSubnet.
 */
package com.lanreto.birdiesync.synchronizer;

import jcifs.netbios.NbtAddress;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;

import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.TraceLogger;

public abstract class IpAddressUtils {

    public static String intToIp(int i) {
        return ((i) & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 24) & 0xFF);
    }

    // Packs the IPv4 bytes with the first octet in the lowest byte
    static int toIntAddress(InetAddress address) {
        byte[] bytes = address.getAddress();
        if (bytes.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address");
        }
        return ((bytes[3] & 0xFF) << 24) |
                       ((bytes[2] & 0xFF) << 16) |
                       ((bytes[1] & 0xFF) << 8)  |
                       (bytes[0] & 0xFF);
    }

    /**
     * Any non-IPv4 input, such as an IPv6 interface address, makes toIntAddress throw and the
     * result is false rather than an error.
     */
    static boolean isSameSubnet(InetAddress a, InetAddress b, short prefixLength) {
        try {
            int ia = toIntAddress(a);
            int ib = toIntAddress(b);
            int mask = netmaskToInt(prefixLength);
            return (ia & mask) == (ib & mask);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }


    static boolean looksLikeHostname(String gateway) {
        return gateway.contains(".");
    }

    /**
     * Sets the lowest prefixLength bits, because the first octet sits in the lowest byte; for
     * example, 24 gives 0x00FFFFFF and keeps the first three octets. A prefix of 0 gives 0, which
     * makes every pair compare equal, and 32 or more gives all ones.
     */
    public static int netmaskToInt(short prefixLength) {
        // Convert prefix length to int type netmask
        int mask = 0;
        for (int i = 0; i < 32; i++) {
            if (i < prefixLength) {
                mask += (1 << i);
            }
        }
        return mask;
    }

    public static boolean isIpAddress(String gateway) {
        // True when the text starts with four dot-separated integers
        Scanner scanner = new Scanner(gateway).useDelimiter("\\.");
        try {
            scanner.nextInt();
            scanner.nextInt();
            scanner.nextInt();
            scanner.nextInt();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True for an address of a local network (private, link-local or loopback), which a mobile
     * network cannot reach.
     */
    static boolean isLocalAddress(String host) {
        if (host == null || !isIpAddress(host))
            return false;
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public static String resolveHost(String gateway) throws UnknownHostException {
        // Null or empty input is rejected with a runtime InvalidParameterException, not
        // UnknownHostException.
        if (StringUtils.isNullOrEmpty(gateway))
            throw new InvalidParameterException("Generic address is null");

        if (isIpAddress(gateway))
            return gateway;

        // The literal check above runs first, so only dotted names that are not four integers
        // reach DNS; a DNS failure falls through to NetBIOS.
        if (looksLikeHostname(gateway)) {
            try {
                return InetAddress.getByName(gateway).getHostAddress();
            } catch (Exception e) {
                // fall back to NetBIOS name resolution
            }
        }

        try {
            return resolveNetbiosName(gateway);
        } catch (Exception ex) {
            // DHCP details are logged before every failure leaves this method as a plain
            // UnknownHostException.
            AndroidHelper.logDhcpInfo();
            throw new UnknownHostException();
        }
    }

    public static String resolveNetbiosName(String gateway) throws UnknownHostException {
        NbtAddress[] addrs;
        try {
            addrs = NbtAddress.getAllByName(gateway, 0, null, null);
        } catch (UnknownHostException uhe) {
            TraceLogger.warning("Cannot resolve hostname \"" + gateway + "\"");
            throw uhe;
        }

        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException se) {
            TraceLogger.errorWithException("Cannot get all addresses by netbios name", se);
            throw new UnknownHostException();
        }

        // Interfaces are checked in enumeration order, and the first NetBIOS address that shares a
        // subnet with any address of an interface wins.
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            try {
                // Looked up by reflection since the interface address API may be missing
                Method niaMethod = NetworkInterface.class.getMethod("getInterfaceAddresses");
                List nis = (List) niaMethod.invoke(networkInterface);
                for (Object object : nis) {
                    Method getAddressMethod = object.getClass().getMethod("getAddress");
                    Method getBroadast = object.getClass().getMethod("getBroadcast");
                    Method getNetworkPrefixLength = object.getClass().getMethod("getNetworkPrefixLength");
                    InetAddress address = (InetAddress) getAddressMethod.invoke(object);
                    InetAddress broadcast = (InetAddress) getBroadast.invoke(object);
                    // The prefix length of each interface address sets the mask used for the
                    // subnet comparison.
                    short networkPrefixLength = (Short) getNetworkPrefixLength.invoke(object);

                    for (NbtAddress addr : addrs) {
                        InetAddress before = address;
                        InetAddress after = addr.getInetAddress();
                        if (isSameSubnet(before, after, networkPrefixLength)) {
                            return after.getHostAddress();
                        }
                    }

                }
            } catch (NoSuchMethodException ex) {
                // Without interface addresses prefer a private 192.168.x.x address
                for (NbtAddress addr : addrs) {
                    if (addr.getHostAddress() != null && addr.getHostAddress().startsWith("192.168.")) {
                        return addr.getHostAddress();
                    }
                }
                // When no 192.168. address is found, the first answer is taken; with no answers,
                // the loop moves on to the next interface.
                if (addrs.length > 0) {
                    return addrs[0].getHostAddress();
                }
            } catch (Exception e) {
                TraceLogger.errorWithException("Cannot invoke method", e);
                throw new UnknownHostException();
            }
        }

        // Reached when no interface address shares a subnet with any NetBIOS answer.
        throw new UnknownHostException();
    }
}
