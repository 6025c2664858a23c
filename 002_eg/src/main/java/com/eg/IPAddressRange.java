/*
 * Models one IP address range with a geolocation list attached, and answers whether an address
 * falls inside it. IPv4 ranges keep their bounds as four-int arrays and compare them as unsigned
 * 32-bit longs. IPv6 ranges keep their bounds as strings and compare them as unsigned BigIntegers.
 * Static factories build a range from explicit bounds, from an IPv4 network and mask, from an IPv6
 * CIDR string, or as a default with no bounds. Order and default flags are set after construction
 * and are read by the caller that sorts and searches the ranges.
 */
package com.eg;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class IPAddressRange {
	
	public static boolean debug = true;
	private int firstIPAddress[];
	private int lastIP[];
	private String firstIpv4Address = null, lastIpv4Address = null, firstIpv6Address = null,
			lastIpv6Address = null, country, region, city;
	private ArrayList location;
	private boolean isDefault;
	private int order;
	
	private IPAddressRange(String firstIp, String lastIp, ArrayList location)
	{
		
		if(firstIp != null && lastIp != null){
			if(IPAddressRangeSet.isValidIpv4Address(firstIp) && IPAddressRangeSet.isValidIpv4Address(lastIp)){
				this.firstIPAddress = split2ints(firstIp);
				this.lastIP = split2ints(lastIp);
				this.firstIpv4Address = firstIp;
				this.lastIpv4Address = lastIp;
			}else{
				this.firstIpv6Address = firstIp;
				this.lastIpv6Address = lastIp;
			}
			
		}else{
			this.firstIPAddress = split2ints(firstIp);
			this.lastIP =  split2ints(lastIp);
			this.firstIpv4Address = firstIp;
			this.lastIpv4Address = lastIp;
		}
		this.location = location;
	}
	
	public boolean contains(String ip) {
		return contains(split2ints(ip));	
	}
	
	/**
	 * Matches only when both IPv6 bounds were stored. The incoming address and both bounds become
	 * unsigned BigIntegers built from their address bytes and are compared inclusively at both
	 * ends. Any parse failure is logged and reported as no match.
	 */
	public boolean containsIpv6(String ip) {
		boolean isMatchFound = false;
		if(ip != null && !(firstIpv6Address == null | lastIpv6Address == null) ) {
			try {
				BigInteger incomingIpv6 = new BigInteger(1, InetAddress.getByName(ip).getAddress());
				BigInteger startIpv6 = new BigInteger(1, InetAddress.getByName(firstIpv6Address).getAddress());
				BigInteger lastIpv6 = new BigInteger(1, InetAddress.getByName(lastIpv6Address).getAddress());
				
				int a = startIpv6.compareTo(incomingIpv6);
				int b = incomingIpv6.compareTo(lastIpv6);
				
				// BigInteger.compareTo returns -1, 0 or 1, so this reads start <= ip <= last.
				if((a == -1 || a == 0) && (b == -1 || b == 0)) {
					isMatchFound = true;
				}
			} catch(Exception e) {
				RumDataReceiver.logger.error("Exception occured while getting the IPv6 ranges."
						+ "Incoming IP Address " + ip + ", StartIpv6Address:" + firstIpv6Address + ", EndIpv6Address:" + lastIpv6Address, e);
			}
		}
		
		return isMatchFound;
	}
	
	public boolean contains(int[] ip) {
		// Ranges built from IPv6 strings have null int arrays and never match here.
		if(ip == null || firstIPAddress == null || lastIP == null) return false;
		if(ip.length != 4) return false; //invalid ip address.
		String incomingIP = convertToString(ip);
		String startIPAddress = convertToString(firstIPAddress);
		String endIPAddress = convertToString(lastIP);
		try {
			long start = ipToLong(InetAddress.getByName(startIPAddress));
			long end = ipToLong(InetAddress.getByName(endIPAddress));
			long target = ipToLong(InetAddress.getByName(incomingIP));
			
			if (target<start || target>end)
				return false;
		} catch(Exception e) {
			// A parse failure is logged with the stored bound strings and counts as no match.
			RumDataReceiver.logger.error("Exception occured while getting the IPv4 ranges."
					+ "Incoming IP Address: " + incomingIP + ", StartIPAddress: " + firstIpv4Address + ", EndIPAddress: "+ lastIpv4Address, e);
			return false ;
		}
		
		return true;
		
	}
	
	public static IPAddressRange objectWithNetworkConfig(String network, String mask, ArrayList location) {
		int ip[] = split2ints(network);
		int m[] = split2ints(mask);
		if (ip.length != 4 || m.length != 4) {
			RumDataReceiver.logger.error("Invalid lenth of network and mask. network: "+ ip + ", mask: " + m);
		}

		int first_ip[] = new int[] { ip[0] & m[0], ip[1] & m[1], ip[2] & m[2], ip[3] & m[3] };
		// XOR with 0xFF flips the eight bits of each mask octet.
		int rev_mask[] = new int[] { m[0] ^ 0xFF, m[1] ^ 0xFF, m[2] ^ 0xFF, m[3] ^ 0xFF };

		int last_ip[] = new int[] {
				first_ip[0] | rev_mask[0],
				first_ip[1] | rev_mask[1],
				first_ip[2] | rev_mask[2],
				first_ip[3] | rev_mask[3] };

		// When debug is set, zero-padded binary text of each array is built into local builders.
		if (debug) {
			//build binary forms of the network parsing values
			StringBuilder ipbinary = new StringBuilder();
			ipbinary.append("ip          : ");
			printBinary(ip, ipbinary);
			StringBuilder mBinary = new StringBuilder();
			mBinary.append("mask        : ");
			printBinary(m, mBinary);
			StringBuilder rev_mBinary = new StringBuilder();
			rev_mBinary.append("reverse mask: ");
			printBinary(rev_mask, rev_mBinary);
			StringBuilder last_first_ip = new StringBuilder();
			last_first_ip.append("first ip    : ");
			printBinary(first_ip, last_first_ip);
			StringBuilder last_ipBinary = new StringBuilder();
			last_ipBinary.append("last  ip    : ");
			printBinary(last_ip, last_ipBinary);
		}
		return createWithIPBounds(convertToString(first_ip),convertToString(last_ip), location);
	}
	/**
	 * The subnetMask argument carries a CIDR string "address/prefix", and only it decides the last
	 * address. startIpv6 is used as the first bound exactly as passed.
	 */
	public static IPAddressRange objectWithNetworkConfigForIPv6(String startIpv6, String subnetMask, ArrayList location) {
		String lastIpv6 = getLastIpAddress(subnetMask); 
		return createWithIPBounds(startIpv6,lastIpv6, location);
	}

	public static IPAddressRange createWithIPBounds(String firstIp,String lastIp, ArrayList location) {
		return new IPAddressRange(firstIp, lastIp, location);
	}

	public static IPAddressRange createDefault(ArrayList location) {
		return new IPAddressRange(null, null, location);
	}
	
	private static void printBinary(int ips[], StringBuilder builder) {
		
		for (int i = 0; i < ips.length; i++) {
			builder.append(bufferZeroes(Integer.toBinaryString(ips[i]), 8) + ".");
		}
	}

	/**
	 * Left-pads with zeros up to the given length and returns longer strings unchanged. Example:
	 * "101" with length 8 becomes "00000101".
	 */
	private static String bufferZeroes(String string, int length) {
		if (string.length() >= length) return string;
		while (string.length() != length) string = "0" + string;
		return string;
	}

	
	private static String convertToString(int[] ip)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ip.length; i++)
		{
			s.append(ip[i]);
			if (i != ip.length - 1) s.append(".");
		}
		return s.toString();
	}
	
	/**
	 * Always returns a four-element array. Null or blank input gives all zeros, and fewer than
	 * four parts leave the trailing entries at zero. More than four parts throw
	 * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
	 */
	public static int[] split2ints(String ip) {
		int ips[] = new int[]{0, 0, 0, 0};
		if (ip == null || ip.trim().equals("")) return ips;
		String ips_s[] = ip.split("\\.");
		
		for (int b = 0; b < ips_s.length; b++) ips[b] = Integer.parseInt(ips_s[b]);
		return ips;
	}
	
	/**
	 * This is the sort key the range set uses to order its ranges; a range whose order is never
	 * set keeps 0.
	 */
	public void setOrder(int order)
	{
		this.order = order;
	}
	
	public void setDefault(boolean isDefault)
	{
		this.isDefault = isDefault;
	}
	
	public boolean isDefault()
	{
		return this.isDefault;
	}

	public int getOrder()
	{
		return this.order;
	}
	
	public String getCity()
	{
		return this.city;
	}

	public String getCountry()
	{
		return this.country;
	}

	public String getRegion()
	{
		return this.region;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}
	
	/**
	 * Returns the list held by this range rather than a copy, so every caller shares it.
	 */
	public ArrayList getLocation()
	{
		return this.location;
	}

	private static long ipToLong(InetAddress ip)
	{
		byte[] octets = ip.getAddress();
		long result = 0;
		for (byte octet : octets)
		{
			result <<= 8;
			result |= octet & 0xff;
		}
		return result;
	}
	
	//testing purpose...
	public static void main(String arg[]) {
		try {
		IPAddressRangeSet.getMasterInstance().refresh("E:/Share/egurkha-/geolocation-local-map.xml");
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Splits at the first '/', so "2001:db8::/32" gives the prefix address and 32, and returns the
	 * last address of that network as text. Null input, a missing slash or any parse failure
	 * yields null; every case except null input is logged.
	 */
	private static String getLastIpAddress(String ipv6Address) {
		String outputIpaddress = null;
		
		if(ipv6Address == null) return outputIpaddress;
		 
		if(ipv6Address.contains("/")) {
			try {
				int index = ipv6Address.indexOf("/");
				String prefixAddress = ipv6Address.substring(0, index);
				String suffix = ipv6Address.substring(index + 1);
				
				outputIpaddress = calculate(InetAddress.getByName(prefixAddress), Integer.parseInt(suffix));
				
			} catch (UnknownHostException  e) {
				RumDataReceiver.logger.error("UnknownHostException occured while getting the IPv6 end ip range...", e);
			} catch(Exception e) {
				RumDataReceiver.logger.error("Exception occured while getting the IPv6 end ip range...", e);
			}
		} else {
			RumDataReceiver.logger.error("Not an valid CIDR format! Not contains '/'.");
		}
		
		return outputIpaddress;
	}
	
	// Returns the last address of the network given by the address and prefix length.
	private static String calculate(InetAddress address, int prefix) {
		String lastIpAddress = null;
		
		try {
			int addlen = 0;
			ByteBuffer bb = null;
			
			if(address.getAddress().length == 4) {
				addlen = 4;
				bb = ByteBuffer.allocate(addlen).putInt(0xffffffff);
			} else {
				addlen = 16;
				bb = ByteBuffer.allocate(addlen).putLong(0xffffffffffffffffL).putLong(0xffffffffffffffffL);
			}
			// The all-ones value of the address width, negated, is a negative BigInteger whose low
			// width bits are zero. The arithmetic right shift by prefix fills ones downward, so
			// the mask keeps only the top prefix bits. For a 4-byte address with prefix 24,
			// mask.not() is 255.
			BigInteger mask = new BigInteger(1, bb.array()).not().shiftRight(prefix);
		
			ByteBuffer bb2 = ByteBuffer.wrap(address.getAddress());
			BigInteger start = new BigInteger(1, bb2.array()).and(mask);
			BigInteger end = start.add(mask.not());
			
			
			// toByteArray may add a sign byte or drop leading zero bytes, so each result is
			// trimmed or padded to addlen bytes before InetAddress accepts it.
			byte[] startIpBytes = toBytes(start.toByteArray(), addlen);
			byte[] lastIpByte = toBytes(end.toByteArray(), addlen);
			
			InetAddress.getByAddress(startIpBytes).getHostAddress();
			String lastIPAddress = InetAddress.getByAddress(lastIpByte).getHostAddress();
			
			lastIpAddress = lastIPAddress;
		} catch (UnknownHostException  e) {
			RumDataReceiver.logger.error("UnknownHostException occured in calculate while getting the IPv6 End IP range...", e);
		} catch(Exception e) {
			RumDataReceiver.logger.error("Exception occured in calculate while getting the IPv6 End IP range...", e);
		}
		return lastIpAddress;
	}
	
	// Keeps the lowest bytes and left-pads with zeros to the given length.
	private static byte[] toBytes(byte[] bytes, int length) {
		// Walks from the last byte and inserts at index 0, which keeps the byte order. Example:
		// [00,C0,A8,01,FF] with length 4 gives [C0,A8,01,FF], and [01] gives [00,00,00,01].
		List<Byte> byteList = new ArrayList<Byte>();
		for(int i=0; i < length; i++) {
			if(bytes.length-1-i >=0) {
				byteList.add(0,bytes[bytes.length-1-i]);
			}
		}
		int size = byteList.size();
		
		for(int i = 0; i < (length - size); i++) {
			byteList.add(0, (byte)0);
		}
		byte[] ret = new byte[byteList.size()];
		
		for(int i=0; i < byteList.size(); i++)
			ret[i] = byteList.get(i);
		
		return ret;
	}
}
