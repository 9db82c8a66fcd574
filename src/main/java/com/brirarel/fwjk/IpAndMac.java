/*
 * Collects the IPv4 address and MAC of each active, non-loopback, non-virtual network interface,
 * and picks one of them as this host's identity. getAllIpAndMacCore walks every interface and its
 * addresses, skips the filtered ones, and builds one value per IPv4 address, getting the MAC
 * through getMacAddress. getIpAndMacFromGA narrows that list to a single result and falls back to
 * the shared Empty instance. With printing turned on, each interface and address is written to
 * standard output as it is visited.
 */
package com.brirarel.fwjk;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class IpAndMac {
    private final String ip;
    private final String mac;
    private static final String EMPTY_IP = "0.0.0.0";
    private static final String EMPTY_MAC = "00:00:00:00:00:00";
    /**
     * Shared value returned when no suitable address is found; isEmpty recognises it.
     */
    public static final IpAndMac Empty = new IpAndMac(EMPTY_IP, EMPTY_MAC);

    public String getIp() { return ip; }
    public String getMac() { return mac; }

    /**
     * True only when both fields hold the all-zero forms, so a result whose MAC came back as an
     * empty string does not count as empty.
     */
    public boolean isEmpty() {
        if (EMPTY_IP.equals(ip) &&
            EMPTY_MAC.equals(mac)) {
            return true;
        }
        return false;
    }

    public IpAndMac(String ip, String mac) {
        this.ip = ip;
        this.mac = mac.toUpperCase();
    }

    /**
     * 若本机只有一个地址则直接返回它；否则从GA网卡（10.开头的IP）中获取IP，MAC，若本机没有GA网卡，则返回空IpAndMac（Empty）实例
     */
    public static IpAndMac getIpAndMacFromGA() {
        List<IpAndMac> ipInfos = getAllIpAndMac();
        // A lone address is returned even if it does not start with "10.", so the prefix rule
        // applies only when there are several addresses.
        if (ipInfos.size() == 1) {
            return ipInfos.get(0);
        }

        // If several addresses start with "10.", the first one in enumeration order is returned.
        for (IpAndMac item : ipInfos) {
            if (item.ip.startsWith("10.")) {
                return item;
            }
        }

        return Empty;
    }

    public static List<IpAndMac> getAllIpAndMac() {
        return getAllIpAndMacCore(false);
    }

    public static List<IpAndMac> getAllIpAndMacCore(boolean isPrintInfo) {
        ArrayList<IpAndMac> netInfos = new ArrayList<>();
        InetAddress ia = null;
        NetworkInterface ni = null;

        try{
            int i = 0;
            for(Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();e.hasMoreElements();){
                i++;
                ni = e.nextElement();
                if (isPrintInfo) {
                    printNetworkInfo(ni, i);
                }

                // Interfaces that are down, loopback or virtual contribute no addresses.
                if (!ni.isUp()) continue;
                if (ni.isLoopback()) continue;
                if (ni.isVirtual()) continue;

                int j = 0;
                for (Enumeration<InetAddress> ias = ni.getInetAddresses(); ias.hasMoreElements();) {
                    j++;
                    ia = ias.nextElement();

                    if (isPrintInfo) {
                        printInetAddress(ia, j);
                    }

                    String ip = ia.getHostAddress();

                    // only IPv4 addresses
                    if(!ia.isLoopbackAddress() && ip.matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
                        netInfos.add(new IpAndMac(ip, getMacAddress(ia)));
                    }
                }
            }
        } catch (SocketException e) {
            // An error while enumerating is printed, and the addresses gathered so far are still
            // returned, which may be an empty list.
            e.printStackTrace();
        }

        return netInfos;
    }

    private static String getMacAddress(InetAddress ia) {
        byte[] mac = null;
        try {
            mac = NetworkInterface.getByInetAddress(ia).getHardwareAddress();
        } catch (SocketException e) {
            e.printStackTrace();
            // A failed lookup and an interface with no hardware address both give an empty string.
            return "";
        }
        if (mac == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < mac.length; i++) {
            if (i != 0) sb.append(":");
            // Masking with 0xFF turns a signed byte such as -1 into 255 ("ff"). Single digits are
            // zero-padded, so byte 10 becomes "0a" and the result looks like 00:1A:2B:....
            String s = Integer.toHexString(mac[i] & 0xFF);
            sb.append(s.length()==1 ? "0"+s : s);
        }

        return sb.toString().toUpperCase();
    }

    /**
     * If any property query throws, the remaining lines for that interface are not printed.
     */
    private static void printNetworkInfo(NetworkInterface ni, int no) {
        try {
            System.out.println(String.format("[%d] DisplayName=%s", no, ni.getDisplayName()));
            System.out.println(String.format("     Name=%s", ni.getName()));
            System.out.println(String.format("     MTU=%d", ni.getMTU()));
            System.out.println(String.format("     isLoopback=%b", ni.isLoopback()));
            System.out.println(String.format("     isVirtual=%b", ni.isVirtual()));
            System.out.println(String.format("     isUp=%b", ni.isUp()));
            System.out.println(String.format("     isPointToPoint=%b", ni.isPointToPoint()));
        } catch (SocketException e1) {
            e1.printStackTrace();
        }
    }

    private static void printInetAddress(InetAddress ia, int no) {
        System.out.println(String.format("  [%d] ip=%s, mac=%s", no, ia.getHostAddress(), getMacAddress(ia)));
    }

    public static void main(String[] args) {
        // Runs the full scan with printing on, then lists the collected results, numbered from
        // one.
        List<IpAndMac> ips = getAllIpAndMacCore(true);

        int i = 0;
        for (IpAndMac item : ips) {
            i++;
            System.out.println(String.format("**  [%d] ip=%s, mac=%s", i, item.ip, item.mac));
        }
    }
}
