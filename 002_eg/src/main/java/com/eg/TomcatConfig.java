/*
 * Command-line tool that rewrites the Tomcat server.xml under <egurkhaPath>/rum/tomcat/conf with
 * the given ports and thread settings. The constructor builds the paths and writes ip, port, ssl
 * and os to lib/eGRUMLog.properties. execute copies server.xml to a temporary eg_N.conf file and
 * streams that copy back over server.xml through one of the two updateServerXml variants. It
 * deletes the copy only when the rewrite returns true. The fileCopy path set by createCopy is read
 * by both rewriters, by updateConfig and by cleanUp, so createCopy must run before any of them.
 */
package com.eg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public class TomcatConfig {

	/**
	 * Path separator used for every built path, fixed to / on all systems.
	 */
	public String d = "/";
	String fileCopy;
	String fileServerXml;
	String workersProperties;
	String tomcatPath;
	String tomcatPort;
	String javaPath;
	String egurkhaPath;
	String ipAddress;
	String operSystem;
	String shutDownPort;
	String ramSize;
	int length;
	int total; // Used to read file
	
	private String isSsl = "n";

	FileInputStream readFile = null;

	FileOutputStream writeFile = null;

	
	
	/**
	 * A single trailing backslash is dropped from javaPath, so C:\jdk\ becomes C:\jdk.
	 */
	public TomcatConfig(String egPath, String javaPath, String port,
			String shutPort, String ramSize,  String ins,String isSsl,String ipAddress,String oSys){
		this.isSsl = isSsl;

		egurkhaPath = egPath;

		// Strip a trailing "\" from the Java dir
		if (javaPath.endsWith("\\"))
			javaPath = javaPath.substring(0, javaPath.length() - 1);

		this.javaPath = javaPath;

		// /egurkha + pathSeperator + rum + pathSeperator + tomcat;
		tomcatPath = egurkhaPath + d + "rum"
				+ d + "tomcat";
		tomcatPort = port;
		shutDownPort = shutPort;
		this.ramSize = ramSize;
		this.ipAddress = ipAddress;
		this.operSystem = oSys;

		fileServerXml = egurkhaPath + d + "rum"
				+ d + "tomcat" + d + "conf"
				+ d + "server.xml";

		 // A missing server.xml is only reported; later createCopy prints an error and returns,
		 // and the rewrite then fails to open the copy and returns false.
		 File serverXml = new File(fileServerXml);
		 if (!serverXml.exists()) {
			 System.out.println("File : " + fileServerXml + " is not exists");
		 }
		 
		// Properties.store replaces the whole file on each construction, writing the four keys
		// under a comment header and a timestamp line.
		try {
			Properties properties = new Properties();
			properties.setProperty("ip", this.ipAddress);
			properties.setProperty("port", this.tomcatPort);
			properties.setProperty("ssl", this.isSsl);
			properties.setProperty("os", this.operSystem);
			
			File fLogProperties = new File(this.egurkhaPath + "/lib/eGRUMLog.properties");
			FileOutputStream fileOut = new FileOutputStream(fLogProperties);
			properties.store(fileOut,  "Properties File");
			fileOut.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A flag of yes in any letter case selects the HTTP/SSL connector rewrite; any other value
	 * selects the Ajp13 rewrite.
	 */
	public void execute(String tomcatOnly) {

		String action = "";
		createCopy(fileServerXml); 

		// Updating the tomcat configuration files
		if (tomcatOnly.equalsIgnoreCase("yes")) {
			if (updateServerXml(true))
				action = "TRUE";
			else
				action = "FALSE";
		} else {
			if (updateServerXml())
				action = "TRUE";
			else
				action = "FALSE";
		}

		if (action.equals("TRUE"))
			cleanUp();// temp file is deleted; after a failed rewrite it stays as the copy of the old server.xml

	} // End of the execute() method

	/**
	 * Nine arguments are taken by position: egurkha home, java path, tomcat port, shutdown port,
	 * ram size, tomcat-only flag, ssl flag, ip address and OS. args[5] goes to the constructor
	 * and, trimmed, to execute as its flag.
	 */
	public static void main(String[] args) {
		if (args.length < 9) {
			System.out
					.println("Usage:  java  TomcatConfig <egurkha_home>  <java_path> <tomcatPort> <shutDownPort> <ramSize>  <tomcatonly>");
			return;
		}

		TomcatConfig tc = new TomcatConfig(args[0], args[1], args[2], args[3],args[4],  args[5],args[6],args[7],args[8]);
		tc.execute(args[5].trim());
	}

	/**
	 * It creates copy of server.xml, so that we can read old values for
	 * comparison in updateServerXml() & updateServerXml(boolean value)
	 * 
	 * @param fileName
	 *            full path of server.xml
	 */
	public void createCopy(String fileName) {

        // The copy is named eg_ plus the epoch millis modulo 10000, a number from 0 to 9999; a
        // time ending in 123456 gives eg_3456.conf in egurkhaPath.
        long l=new java.util.Date().getTime();
        l = l % 10000;
        
        fileCopy = egurkhaPath + "/eg_"+l+".conf";

		try {
			readFile = new FileInputStream(fileName);
			writeFile = new FileOutputStream(fileCopy);
			total = readFile.available();
		} catch (IOException ie) {
			System.out.println("TomcatConfig:" + fileName + " File Reading errror");
			try {
				if (readFile != null)
					readFile.close();
			} catch (IOException e) {
			}
			// fileCopy is already set when this return is taken, but no copy has been written, so
			// the rewriters fail to open it and return false.
			return;
		}

		// Internally it contains Zero's
		byte[] b = new byte[total];

		try {
			readFile.read(b); // reads file and stored in b
			writeFile.write(b); // creates a copy of existing file
		} catch (IOException ie) {
			System.out.println("TomcatConfig Error In File Reading ");
		}

		try {
			readFile.close();
			writeFile.close();
		} catch (IOException e) {
			System.out.println("TomcatConfig File Close  Error");
		}
	}

	/**
	 * This method updates server.xml
	 */
	public boolean updateServerXml() {

		// Reads the copy line by line and writes server.xml. Every line starting with <Server is
		// replaced by one that uses tomcatPort as the server port. The line after the first line
		// that contains the Ajp13Connector class name is dropped and replaced by toSet, which uses
		// shutDownPort as the connector port and ramSize as maxThreads. loop drops to 0 after that
		// one replacement, so later matches are copied unchanged.
		String readString = null;
		int flag = 0;
		int loop = 1;
		BufferedReader rs = null;
		PrintWriter ws = null;
		String stringToCompare = "org.apache.ajp.tomcat4.Ajp13Connector";
		String toSet = "\t enableLookups=\"false\"  port=\"" + shutDownPort
				+ "\" minSpareThreads=\"32\" maxThreads=\"" + ramSize + "\"";
		String serverSet = "<Server port=\"" + tomcatPort
		+ "\" shutdown=\"SHUTDOWN\" debug=\"0\">";

		try {
			rs = new BufferedReader(new FileReader(fileCopy)); // reads
																// server.xml
																// as copy
			ws = new PrintWriter(new FileWriter(fileServerXml)); // writing to
																	// server.xml
			while ((readString = rs.readLine()) != null) {

				if (flag == 1) {
					ws.println(toSet);
					flag = 0;
					loop = 0;
					continue;
				}
				if (readString.indexOf(stringToCompare) >= 0 && loop == 1)
					flag = 1;

			
				if (readString.startsWith("<Server"))
					ws.println(serverSet);
				else
					ws.println(readString);
			}
	
			ws.close();
			rs.close();
	
		} catch (Exception ie) {
			ie.printStackTrace();
	
			try {
				if (ws != null)
					ws.close();
				if (rs != null)
					rs.close();
			} catch (Exception e) {
				return false;
			}
			return false;
		}
		return true;// file successfully written to disk
	}

	/**
	 * Here the <Server line takes shutDownPort and the connector takes tomcatPort, the reverse of
	 * the other variant. Each marker line anchors a fixed block after it: seven lines after the
	 * non-SSL marker and eight after the SSL marker, with the third line replaced by toset in
	 * both. The first and last lines of each block are made into or out of comment markers, so
	 * that exactly one connector block stays active according to isSsl.
	 */
	public boolean updateServerXml(boolean tomcatdone) {

		String readString = null;
		BufferedReader rs = null;
		PrintWriter ws = null;
		boolean s = false;
		// Matched as a substring, so the marker line must contain this exact text, including the
		// 8081 in it.
		String IPCOMMENT_1 = "<!-- Define a non-SSL Coyote HTTP/1.1 Connector on port 8081 -->";
		String IPCOMMENT_2 = "<!-- Define a SSL Coyote HTTP/1.1";
		String comment = "<!--";
		String endComment = "-->";
		String serverSet = "<Server port=\"" + shutDownPort
				+ "\" shutdown=\"SHUTDOWN\" debug=\"0\">";
		String toset = "\t\t\t   port=\"" + tomcatPort
		+ "\" minSpareThreads=\"64\" maxThreads=\"512\"";
		try {
			// Only y or Y turns SSL on; anything else, null included, leaves the non-SSL connector
			// active and comments out the SSL one.
			if (isSsl != null && isSsl.equalsIgnoreCase("y"))
				s = true;

			rs = new BufferedReader(new FileReader(fileCopy)); // reads
																// server.xml
																// as copy
			ws = new PrintWriter(new FileWriter(fileServerXml)); // writing to
																	// server.xml
			while ((readString = rs.readLine()) != null) {

				if (readString.startsWith("<Server"))
					ws.println(serverSet);

				else if (readString.indexOf(IPCOMMENT_1) >= 0) { // if strings
																	// match
					ws.println(readString);

					// The block after the marker must hold at least seven more lines; if readLine
					// reaches end of file here, the null causes an exception and the method
					// returns false.
					readString = rs.readLine();
					if (s == false) {

						if (readString.indexOf(comment) >= 0)
							ws.println("\t");
						else
							ws.println(readString);
					} else if (readString.indexOf(comment) >= 0)
						ws.println(readString);
					else
						ws.println("\t" + comment);

					readString = rs.readLine();
					ws.println(readString);

					rs.readLine(); // old port line is replaced

					ws.println(toset);

					ws.println(rs.readLine());

					ws.println(rs.readLine());

					ws.println(rs.readLine());
				
					readString = rs.readLine(); // --> from server.xml

					if (s == false) { // ssl = No
						if (readString.indexOf(endComment) >= 0) // -->from server.xml
							ws.println("\t");
						else
							ws.println(readString);
						
					} else if (readString.indexOf(endComment) >= 0) // ssl =Yes
						ws.println(readString);
					else
						ws.println("\t" + endComment);

				}

				else if (readString.indexOf(IPCOMMENT_2) >= 0) {

					ws.println(readString);

					readString = rs.readLine();
					if (s == false) {
						// ssl=no


						if (readString.indexOf(comment) >= 0)
							ws.println(readString);
						else
							ws.println("\t<!--");
					} else
					// ssl=yes
					{
						if (readString.indexOf(comment) >= 0)
							ws.println("\t");
						else
							ws.println(readString);
					}

					readString = rs.readLine();
					ws.println(readString);

					readString = rs.readLine();// old port line is replaced

					ws.println(toset);
					readString = rs.readLine();
					ws.println(readString);
					readString = rs.readLine();
					ws.println(readString);

					readString = rs.readLine();
					ws.println(readString);

					readString = rs.readLine();
					ws.println(readString);

					if (s == false) {
						readString = rs.readLine();
						if (readString.indexOf(endComment) >= 0)
							ws.println(readString);
						else
							ws.println("\t-->");
					} else {
						readString = rs.readLine();
						if (readString.indexOf(endComment) >= 0)
							ws.println("\t");
						else
							ws.println(readString);
					} // else

				} // end of ajp or http
				else
					ws.println(readString);
				}
			ws.close();
			rs.close();
		} // ev readString
		catch (Exception ie) {
			ie.printStackTrace();
			try {
				if (ws != null)
					ws.close();
				if (rs != null)
					rs.close();
	
			} catch (Exception e) {
	
				return false;
			}
			return false;
		}
		return true;// file successfully written to disk
	} // updateserverxml(duplicate)

	/**
	 * Copies the file last copied by createCopy into targetFile line by line, keeping comment and
	 * blank lines. It replaces the values of workers.tomcat_home with tomcatPath,
	 * workers.java_home with javaPath and worker.ajp13.port with shutDownPort. These keys only
	 * match at column 0, so an indented workers.java_home line is copied unchanged. The copy is
	 * deleted at the end.
	 */
	public void updateConfig(String targetFile) {

		BufferedReader rs = null;// To read from file
		PrintWriter ws = null;// To write into file
		try {
			rs = new BufferedReader(new FileReader(fileCopy));
			ws = new PrintWriter(new FileWriter(targetFile));
		} catch (FileNotFoundException ie) {
			System.out.println("Tomcat config: " + fileCopy + "File Not Found");
		} catch (IOException ie) {
			System.out.println(targetFile + " File cannot created");
		}
		String str = "Data";
		try {

			// file transfer and manipulation("=" followed by tomcat path)
			// starts here
			while ((str = rs.readLine()) != null) { // while not EOF
				String strTrim = str.trim(); // trim() removes white spaces both
				// prefix and suffix

				if (str != null && str.length() > 0) { // to check null lines

					// The trimmed line is checked so that indented comments such as "   # note"
					// are also kept unchanged.
					if (strTrim.startsWith("#")) {
						ws.println(str);
						continue;
					}

					else if (str.startsWith("workers.tomcat_home=")) {

						ws.println("workers.tomcat_home=" + tomcatPath);
						continue;
					}

					else if (str.startsWith("workers.java_home=")) {

						ws.println("workers.java_home=" + javaPath);
						continue;
					}

					else if (str.startsWith("worker.ajp13.port=")) {

						ws.println("worker.ajp13.port=" + shutDownPort);
						continue;
					} else {
						ws.println(str);
					}
				}

				else {
					if (str != null)
						ws.println(str);

				}
			} // while ends
		} // try ends
		catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			rs.close();
			ws.close();
		} catch (IOException ie) {
			System.out.println("TomcatConfig : File Close  Error");
		}
		cleanUp(); // temp file is deleted
	}

	/**
	 * File.delete returns false instead of throwing when the file cannot be removed, so that case
	 * is not reported. The catch only fires when fileCopy is null, meaning createCopy has not run,
	 * because new File(null) throws NullPointerException.
	 */
	void cleanUp() {

		Object obj = null;

		try {
			obj = new File(fileCopy);
			((File) obj).delete();
		} catch (NullPointerException ne) {
			System.out.println(fileCopy + "File cannot be deleted ");
			ne.printStackTrace();
		}
	}

}
