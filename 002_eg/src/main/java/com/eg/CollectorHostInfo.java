/*
 * Command-line tool that stores the collector's host, port, SSL flag and OS in rum.properties
 * under the install directory's lib folder. main fills the static fields from exactly four
 * arguments, and updatePropertyFile then writes them and saves the file.
 */
package com.eg;

import org.apache.commons.configuration.PropertiesConfiguration;

public class CollectorHostInfo {	
	
	
	private static String hostName = "";
	private static String port = "";
	private static String ssl = "";
	private static String os = "";
		
	
	public static void main(String[] args) {
		// With any other argument count, main returns and leaves the file untouched.
		if (args != null && args.length == 4) {
			hostName = args[0];
			port = args[1];
			ssl = args[2];
			
			// Only "y" or "Y" stores "true". For example, "yes" stores "false".
			if ("y".equalsIgnoreCase(ssl)) {
				ssl = "true";
			}else {
				ssl = "false";
			}
					
			os = args[3];
			CollectorHostInfo cfhi = new CollectorHostInfo();
			cfhi.updatePropertyFile();
		}	
	}
	
	public void updatePropertyFile() {
		PropertiesConfiguration configFile = null;

		try {
			// If egurkhaInstallDir is unset, string concatenation makes the path begin with
			// "null/lib/".
			String path = System.getProperty("egurkhaInstallDir")
					+ "/lib/";
			configFile = new PropertiesConfiguration(path
					+ "rum.properties");
			
			configFile.setProperty("os", os);
						
			configFile.setProperty("HostName", hostName);
			configFile.setProperty("PortNo", port);
			configFile.setProperty("ssl", ssl);
			configFile.save();

		} catch (Exception e) {
			// A failure to load or save is only printed and is not rethrown.
			System.out.println("Exception from loading properties file" + e);
		}
	}
}
