/*
 * Loads geolocation ranges from an XML file and looks up the location list for an IPv4 or IPv6
 * address. parseFile turns each location element into an IPAddressRange and keeps the default one
 * apart. It sorts the rest by their order attribute and publishes both, with a timestamp, through
 * volatile fields. A lookup walks the sorted ranges and returns the first match's list, then the
 * default's; before any successful parse it returns a fixed placeholder list. The master instance
 * is refreshed, and per-thread instances copy its array and default reference whenever their
 * timestamp differs.
 */
package com.eg;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IPAddressRangeSet {
		
		/**
		 * Checks only the shape of four dot-separated digit groups, so a part such as 999 still
		 * passes.
		 */
		private static final Pattern ipv4Matcher = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");
		/**
		 * Eight colon-separated groups of one to four hex digits.
		 */
		private static final Pattern IPV6_STD_PATTERN = Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");
		/**
		 * At most one "::", with optional groups on either side; forms with a dotted IPv4 tail do
		 * not match.
		 */
		private static final Pattern IPV6_HEX_COMPRESSED_PATTERN = Pattern.compile("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$");
		private static final String UNKNOWN_STRING = "Unknown";
		private static final String NIL_STRING = "NIL";
		private static final String ZERO_STRING = "0.0";

		static final ThreadLocal threadLocalInstance = new ThreadLocal();
		static final IPAddressRangeSet masterCopy = new IPAddressRangeSet();
		
		/**
		 * Replaced as a whole by parseFile and never changed in place; it stays null until the
		 * first file is parsed.
		 */
		private volatile IPAddressRange ranges[] = null;
		private volatile long lastModifiedTime;
		private volatile IPAddressRange defaultRange;
		/**
		 * Returned when no file has been parsed. The entries are country, country code, region,
		 * city and two coordinates, in the same first six positions that parseLocation fills.
		 */
		private static final ArrayList defaultGeoList;
		
		static{
			defaultGeoList = new ArrayList();
			defaultGeoList.add(UNKNOWN_STRING);
			defaultGeoList.add(NIL_STRING);
			defaultGeoList.add(UNKNOWN_STRING);
			defaultGeoList.add(UNKNOWN_STRING);
			defaultGeoList.add(ZERO_STRING);
			defaultGeoList.add(ZERO_STRING);
		}

		public static IPAddressRangeSet getMasterInstance() {
			return masterCopy;
		}

		/**
		 * When the thread-local holds nothing, a fresh set is created. If its timestamp differs
		 * from the master's, it takes the master's range array and default by reference, not as
		 * copies. parseFile writes the timestamp last, so reading it first means a new timestamp
		 * comes with the ranges written before it.
		 */
		public static IPAddressRangeSet getThreadInstance() {
			IPAddressRangeSet threadLocal = (IPAddressRangeSet) threadLocalInstance.get();
			if (threadLocal == null) threadLocal = new IPAddressRangeSet();
			if (masterCopy.lastModifiedTime != threadLocal.lastModifiedTime) {
				threadLocal.ranges = masterCopy.ranges;
				threadLocal.defaultRange = masterCopy.defaultRange;
				threadLocal.lastModifiedTime = masterCopy.lastModifiedTime;
			}
			return threadLocal;
		}

		public void refresh(String geoFile) {
			parseFile(geoFile);
		}
		
		/**
		 * Failures while building the parser, opening the file or parsing it are logged and leave
		 * doc null. The method then returns early, and the earlier ranges, default and timestamp
		 * stay in place.
		 */
		private void parseFile(String geoFile) {

			Document doc = null;
			
			
			DocumentBuilderFactory docBuilderFactory = new DocumentBuilderFactoryImpl();
			docBuilderFactory.setNamespaceAware(false);
			docBuilderFactory.setValidating(false);
			try {
				// external entities and DTDs are not resolved
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
				RumDataReceiver.logger.warn("Not able to disable external entities for the DocumentBuilder. ", e);
			}
			DocumentBuilder docBuilder = null;
			try {
				docBuilder = docBuilderFactory.newDocumentBuilder();
			} catch (Exception e) {
				RumDataReceiver.logger.error("DocumentBuilder cannot be created which satisfies the configuration requested. ", e);
			}
			
			FileInputStream in = null;
			
				try{
				 in = new FileInputStream(geoFile);
				 if(docBuilder != null) {
					 try {
						 doc = docBuilder.parse(in);
					 } catch(Exception e) {
						RumDataReceiver.logger.error("Exception while parse the file: File Path:" + geoFile, e);					 
					 }
				 } else {
					 RumDataReceiver.logger.warn("DocumentBuilder is null. ");
				 }
			}catch(Exception e) {
				RumDataReceiver.logger.trace("File not found. File Path: " + geoFile, e);
			} finally {
				if(in != null) {
					try {
						in.close();
					}catch(Exception e) {
						RumDataReceiver.logger.warn("Not able to close the file." + geoFile, e);
					}
				}
			}
			
			if(doc == null) {
				RumDataReceiver.logger.trace("Document is not created for File Name: " + geoFile);
				return;
			}
			
			IPAddressRange t = null;
			Set set = new LinkedHashSet(); // the file's order, then the order attribute, decides the first match
			// Returns every location element at any depth, in document order.
			NodeList list = doc.getElementsByTagName("location");
			int len = list.getLength();
			
			for (int b = 0; b < len; b++) {
				Node node = list.item(b);
				IPAddressRange range = parseLocation((Element) node);
				if (range != null)
				{
					// If several locations are marked default, the last one read wins.
					if (range.isDefault()) t = range; 
					else set.add(range);
				}else {
					RumDataReceiver.logger.warn("Invalid location format: " + node);
				}
			}
			
			IPAddressRange[] sorted = (IPAddressRange[]) set.toArray(new IPAddressRange[set.size()]);
			// Arrays.sort on objects is stable, so ranges with equal order keep file order. This
			// includes every range without an order attribute, since those all have order 0.
			Arrays.sort(sorted, Comparator.comparingInt(IPAddressRange::getOrder));
			this.ranges = sorted;
			this.defaultRange = t;
			// Written after ranges and default, so a reader that sees the new time through this
			// volatile field also sees them.
			this.lastModifiedTime = System.currentTimeMillis();
		}
		
		/**
		 * DOM getAttribute returns an empty string for a missing attribute, so the blank checks
		 * cover absence. After rejecting bad addresses, one kind of range is chosen: network plus
		 * mask first, else start plus end, else is-default="true". Any other combination gives
		 * null.
		 */
		private IPAddressRange parseLocation(Element element) {
			
			//These are optional fields. If not configured, they are empty or null.
			String ipv4Network = element.getAttribute("network");
			String ipv4NetMask = element.getAttribute("subnet-mask");
			String ipv4StartIPAddress = element.getAttribute("start-ip-address");
			String ipv4EndIPAddress = element.getAttribute("end-ip-address");
			String order = element.getAttribute("order");
			String isDefault = element.getAttribute("is-default");
			
			//Validating Network address, first-ip and last-ip (IPv4 or IPv6); the location is discarded if they are invalid.
			if(ipv4Network != null && ipv4Network.trim().length() > 0) {
				if(!isValidIpv4Address(ipv4Network) && !isValidIpv6Address(ipv4Network)) {
					RumDataReceiver.logger.warn("Invalid network address configured in the local geo xml file. Netwrok Address is " + ipv4Network);
					return null;
				}
				
			}
			
			// Both bounds must be of one family: two IPv4 or two IPv6 addresses pass, and a mixed
			// pair is rejected.
			if(ipv4StartIPAddress != null && ipv4StartIPAddress.trim().length() > 0 && ipv4EndIPAddress != null && ipv4EndIPAddress.trim().length() > 0) {
				if( (!isValidIpv4Address(ipv4StartIPAddress) || !isValidIpv4Address(ipv4EndIPAddress)) && 
						(!isValidIpv6Address(ipv4StartIPAddress) || !isValidIpv6Address(ipv4EndIPAddress)) )  {
					RumDataReceiver.logger.warn("Invalid firstIp ["+ ipv4StartIPAddress + "] or lastIp[" + ipv4EndIPAddress + "] configured in the local geo xml file...");
					return null;
				}
			}
			
			// Seven entries in fixed positions: country, country code, region, city, latitude,
			// longitude, then the is-default flag as a Boolean. Missing text elements give null,
			// and missing coordinates give "0".
			ArrayList al = new ArrayList();
			
			String country = getTextForFirstElementByTagName(element, "country" , null);
			String countryCode = getTextForFirstElementByTagName(element, "country-code" , null);
			String region = getTextForFirstElementByTagName(element, "region" , null);
			String city = getTextForFirstElementByTagName(element, "city" , null);
			String longitude = getTextForFirstElementByTagName(element, "longitude" , "0");
			String latitude = getTextForFirstElementByTagName(element, "latitude" , "0");			
			
			al.add(country);
			al.add(countryCode);
			al.add(region);
			al.add(city);
			al.add(latitude);
			al.add(longitude);
			al.add(getValidBoolean(isDefault, false));
			
			IPAddressRange range = null;
			// A network without a mask, or a mask without a network, falls through to the start
			// and end check.
			if (notNull(ipv4Network) && notNull(ipv4NetMask))
			{
				if(isValidIpv4Address(ipv4Network)) {
					range = IPAddressRange.objectWithNetworkConfig(ipv4Network,ipv4NetMask, al);
				} else {
					// For IPv6, the subnet-mask attribute is expected to hold the CIDR string.
					range = IPAddressRange.objectWithNetworkConfigForIPv6(ipv4Network,ipv4NetMask, al);
				}
			}
			else if (notNull(ipv4StartIPAddress) && notNull(ipv4EndIPAddress))
			{
				range = IPAddressRange.createWithIPBounds(ipv4StartIPAddress,ipv4EndIPAddress, al);
			}
			else if (notNull(isDefault) && Boolean.parseBoolean(isDefault))
			{
				range = IPAddressRange.createDefault(al);
				range.setDefault(true);
			}else {
				return null; //invalid configuration...
			}

			// A non-numeric order is ignored, and the range keeps order 0.
			if (range != null && notNull(order))
			{
				try {
					range.setOrder(Integer.parseInt(order));
				}
				catch (NumberFormatException n) {}
			}
			return range;
		}
		
		public ArrayList getGeoLocDetails(String ipAddress) {
			
			if(ipAddress == null) {
				RumDataReceiver.logger.debug("Given IP address is null, returning null."); 
				return null;
			}
			RumDataReceiver.logger.debug("Getting GeoLocation for IP address " + ipAddress); 
			 
			boolean isIpv4 = isValidIpv4Address(ipAddress);
			boolean isIpv6 = isValidIpv6Address(ipAddress);
			
			// Checked before any matching and returns the shared placeholder list.
			if(this.ranges == null) {
				//local file has not been parsed.
				//returning default list...
				return defaultGeoList;
			}
			
			int[] incomingIpInIntArray = null;
			if(isIpv4) {
				// Parsed once here rather than once for each range.
				incomingIpInIntArray = IPAddressRange.split2ints(ipAddress);
			}
			
			for(int i = 0; i < this.ranges.length; i++) {
				IPAddressRange range = this.ranges[i];
				if(isIpv4) {
					if(range.contains(incomingIpInIntArray)) return range.getLocation();
 				} else if(isIpv6) {
 					if(range.containsIpv6(ipAddress))  return range.getLocation();
 				}
			}
			
			if (this.defaultRange != null) return this.defaultRange.getLocation();
			return null;
		}
		
		
		/**
		 * True only for a non-null string with some non-whitespace content.
		 */
		private static boolean notNull(String s) {
			return (s != null) && !s.trim().equals("");
		}
		
		/**
		 * Uses the first descendant with that tag and escapes each double quote with a backslash,
		 * so a"b becomes a\"b. A missing element gives defaultValue, and an empty element gives
		 * "".
		 */
		private String getTextForFirstElementByTagName(Element element, String name , String defaultValue)
		{
			NodeList nodes = element.getElementsByTagName(name);
			if (nodes != null && nodes.getLength() > 0 ) {
				Element fisrtElement = (Element) nodes.item(0);
				return	fisrtElement.getTextContent().replace("\"","\\\"");
			}
			return defaultValue;
		}
		
		public static boolean isValidIpv4Address(String ipv4Address) {
			return ipv4Matcher.matcher(ipv4Address).matches();
		}
		
		
		public static boolean isIPv6StdAddress(final String input)	{
			return IPV6_STD_PATTERN.matcher(input).matches();
		}
	 
		public static boolean isIPv6HexCompressedAddress(final String input)	{
			return IPV6_HEX_COMPRESSED_PATTERN.matcher(input).matches();
		}
	 
		/**
		 * True for the full eight-group form or the "::" compressed form.
		 */
		public static boolean isValidIpv6Address(final String input) {
			return isIPv6StdAddress(input) || isIPv6HexCompressedAddress(input);
		}
		
		/**
		 * Null or blank input gives defaultValue. Any other text gives true only for "true" in any
		 * letter case, and false otherwise.
		 */
		public static boolean getValidBoolean(String booleanStr, boolean defaultValue) {
			boolean val = defaultValue;
			if(notNull(booleanStr)) {
				try {
					val = Boolean.parseBoolean(booleanStr);
				} catch(Exception e) {
					//invalid boolean. 
					val = defaultValue;
				}
			}
			return val;
		}
		
}
