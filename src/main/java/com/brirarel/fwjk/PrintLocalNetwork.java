/*
 * Prints the address and MAC chosen by getIpAndMacFromGA, or the all-zero values when none
 * qualifies.
 */
package com.brirarel.fwjk;

public class PrintLocalNetwork {
	public static void main(String[] args)
	{
		System.out.println("*** local ip and mac infomation ***");

		IpAndMac ip = IpAndMac.getIpAndMacFromGA();
		System.out.println(String.format("   ip=%s, mac=%s", ip.getIp(), ip.getMac()));
		
		System.out.println("***********************************");
	}
}
