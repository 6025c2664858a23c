/*
 * Serves RUM beacon data to a polling agent. GET only answers a connectivity probe. Each POST
 * records poll timing for the service and, when the agent reports a restart, saves the agent's
 * settings to rum.properties. In file mode it renames the live data file under WEB-INF/rum/data to
 * "<service>-<millis>" under the lock it shares with RumDataReceiver, parses up to readLines lines
 * into nested Hashtables, writes them as a serialized ArrayList, and then trims the sent lines. In
 * aggregate mode it serializes statistics taken from ServiceStatistics instead. init must run
 * first, because both PropertiesConfiguration fields are loaded there.
 */
package com.eg;

import com.eg.mon.RMDMetricBean;
import com.eg.rum.org.slf4j.Logger;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

/**
 * One servlet instance handles all requests concurrently, so the instance fields and the static
 * maps below are shared across requests for every service.
 */
@SuppressWarnings({"unused","rawtypes"}) public class RumMeasureData extends HttpServlet {
	public static Logger logger = LogbackUtils.getLogger("agent-data");

	// Overwritten at the start of every POST from the readLines property, so concurrent requests
	// all see the most recent value.
	private static int readLines = 0;
	// Holds rum.properties, reloaded when the file changes. Per-service settings are keyed
	// "<service>-<setting>", and the bare service name maps to the agent's stored time zone.
	PropertiesConfiguration configFile = null;
	// Holds Others.properties, which keeps "lastRenamedFile-<service>" and
	// "lastAgentRequest-<service>". It stays null if initializeOthersConfigFile could neither open
	// nor create the file.
	PropertiesConfiguration othersConfigFile = null;
	// Taken from the data receiver when that servlet has already set it; otherwise init resolves
	// it from the servlet context.
	String egInstalledDir = RumDataReceiver.webAppDir;

	// Maps a service name to the lock object used while a renamed data file is read and trimmed;
	// see getReadOnlySyncObject.
	private static Hashtable readOnlySyncObjTable = new Hashtable();

	// Service name to the time in millis of its latest POST, written on every request that passes
	// the name check.
	public static ConcurrentHashMap activeGuids = new ConcurrentHashMap();
	
	public static HashMap<String, Boolean> enhancedRUMMap = new HashMap<String, Boolean>();
	
	// Milliseconds spent writing and flushing the last aggregate reply for each service.
	public static ConcurrentHashMap<String, Long> lastDataTransferTime = new ConcurrentHashMap<String, Long>();
	
	// One PollingTime per service, updated on every POST and read by averagePollTime.
	private static ConcurrentHashMap<String, PollingTime> serviceNameAgentPollTimeMap = new ConcurrentHashMap<String, PollingTime>();
	
	// False for a service until a restart request has stored its settings; while it is false,
	// replies append "sendConfig" so the agent resends its configuration.
	private static ConcurrentHashMap<String, Boolean> configDownloadFlag	= new ConcurrentHashMap<String, Boolean>();
	
	// Serialized byte size of the last aggregate reply per service, filled by getBytesFromList and
	// read by dataSize.
	private static ConcurrentHashMap<String, Integer> serviceNameDataSize = new ConcurrentHashMap<String, Integer>();

	/**
	 * This map is for storing service names and its last agent polled time
	 */
	public static ConcurrentHashMap< String , Long > lastAgentPollTimeMap = new ConcurrentHashMap<String, Long>( ) ;


	/* Initializing the servlet and read the rum.properties file and assign the constant value */
	public void init(ServletConfig config) throws ServletException {
		// Any failure here is only logged, so the servlet still starts with whichever
		// configuration fields were set before the failure.
		try {
			// Must come first, because getServletContext below depends on the stored config.
			super.init(config);
			logger.info("Initializing RumMeasureData Servlet !!!");
			if (egInstalledDir == null) {
				// The real path of the web app root usually ends in a separator, which is stripped
				// so that later concatenations do not double it, e.g. "/srv/app/" becomes
				// "/srv/app".
				egInstalledDir = getServletContext().getRealPath(File.separator);
				if (egInstalledDir != null && egInstalledDir.endsWith(File.separator))
					egInstalledDir = egInstalledDir.substring(0,egInstalledDir.lastIndexOf(File.separator));
			}
			// libDir ends with a separator, so file names are appended directly, e.g.
			// "/srv/app/WEB-INF/lib/rum.properties".
			String libDir = egInstalledDir + File.separator + "WEB-INF" + File.separator+ "lib" + File.separator;
			
			configFile = new PropertiesConfiguration(libDir + "rum.properties");
			
			/** Automatically reload the file when changed */
			configFile.setReloadingStrategy(new FileChangedReloadingStrategy());
			// Loaded after rum.properties. If this step fails, lastRenamedFile bookkeeping cannot
			// be stored.
			initializeOthersConfigFile();
			logger.info("Initialization of RumMeasureData complete !!!");
		} catch (Exception e) {
			logger.error("Exception from loading properties file"+e.getMessage());
			logger.trace("Exception from loading properties file",e);
		}
	}

	/**  * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response) */  
	protected void doGet(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException {
		//Check for special request
		if (request.getParameter("httptest") != null)
		{
			// Any value of httptest, even an empty one, gets a plain "ok" body. Every other GET
			// falls through to a 405.
			response.getWriter().print("ok");
			return;
		}
		logger.warn("HTTP method GET is not supported by this URL");
		response.sendError(405, "HTTP method GET is not supported by this URL");
	}

	
	/**  
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 * This method get invoked only if the agent request for RUM beacon data .  
	 */
	 
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		
		logger.debug("Request received from agent");
		
		// Every setting arrives as a request parameter. Absent parameters are null, and each step
		// below treats null as "not sent".
		String serviceName	= request.getParameter("service");
		String agentTimeZone = request.getParameter("timeZoneStr");
		String requestFilterUrlPatterns = request.getParameter("filterUrlPatterns");
		String agentRestarted = request.getParameter("agentRestarted");

		String filterUrlPatterns = null;
		String componentName = request.getParameter("componentName");
		String clearXmlFile = request.getParameter("clearXmlFile");
		// the service name is used as a file name, so path separators are rejected
		if (serviceName == null || serviceName.indexOf('/') > -1 || serviceName.indexOf('\\') > -1) {
			// The service name becomes part of file paths and property keys, so a missing name or
			// one containing a separator ends the request with 400 before any state changes. Later
			// null checks on serviceName therefore always pass.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		// Only the literal "true" (any case) deletes the stored geolocation XML for this service.
		if(clearXmlFile != null && clearXmlFile.equalsIgnoreCase("true")) {
			if(serviceName != null){
				deleteXMLFile(serviceName);
			}
		}

		/**Record the last poll time of the agent for this service*/
		if( serviceName != null ){
		    lastAgentPollTimeMap.put(serviceName , System.currentTimeMillis() );
		}

		//Storing as guid
		if(serviceName != null){
			activeGuids.put(serviceName, System.currentTimeMillis());
		}
		
		/* Getting the boolean value for whether collector uses aggregation of beacon data */
		boolean collAggr = false;

		try{
			// Boolean.parseBoolean does not throw; null or any text other than "true" (ignoring
			// case) gives false.
			collAggr = Boolean.parseBoolean(request.getParameter("collAggr"));
		}catch(Exception e){
			logger.trace("Exception in parsing Aggr Coll value from Agent, hence taking default value");
		}

		//Replace ',' in the filter URL pattern string with the #~# separator.
		if (requestFilterUrlPatterns != null)
			filterUrlPatterns = requestFilterUrlPatterns.replace(",", "#~#");
		
		String slowTransactionCutOff = request.getParameter("slowTransactionCutOff");
		
		String tolerateCutOffIni = request.getParameter("tolerateCutOffINI");
		
		String urlLevel = request.getParameter("url_level");
		
		
		/** Set new parameter to know, whether the request from agent is consecutive request. 
		 * If yes then make sure not to rename current file and read for service data*/
		String isConsecutiveRequest = request.getParameter("isConsecutiveRequest");
		
		logger.debug("serviceName="+serviceName+" \t "+
				"agentTimeZone="	+agentTimeZone+" \t "+
				"isConsecutiveRequest="	+isConsecutiveRequest+" \t "+
				"filterUrlPatterns=" + filterUrlPatterns +" \t ");
		
		/*Metric bean used for recording the agent requests of this service*/
		RMDMetricBean rmdMetricBean = getRMDMetricBean(serviceName);


		/*Agent is sending details of Configured site for Self Monitoring purpose*/
		setConfiguredSitesDetails(request);

		// s, s1 and s2 hold the three tokenizing levels of a beacon line. serviceKeyList maps each
		// record id to its key/value table, and serviceKeyList2 is the list finally serialized to
		// the agent.
		ArrayList s = new ArrayList();// List for getting data from delimited string value
		ArrayList s1 = new ArrayList();// List for getting data from delimited string value
		ArrayList s2 = new ArrayList();// List for getting data from delimited string value
		ArrayList serviceKeyList2 = new ArrayList();

		Hashtable<String, Hashtable<String, String>> serviceKeyList = new Hashtable<String, Hashtable<String, String>>();
		Hashtable<String, String> keyValues = new Hashtable<String, String>();
		ArrayList dataList = new ArrayList();

		// Directory holding the live file "<service>" and its renamed copies "<service>-<millis>".
		String dataDir	= egInstalledDir + File.separator+ "WEB-INF" + File.separator + "rum" + 
		File.separator + "data" + File.separator; //Configuration
		// Stays "" when no data file is chosen below, so the existence check fails and no file
		// data is sent.
		String dataFilePath	= ""; //File name for getting beacon data.
		

		// Defaults to 25 when the property is missing or not an integer. The value sets both the
		// array size and how many lines one reply carries.
		readLines = getReadingCount(); // Reading maximum line from the properties file.
		
		logger.debug("Number of lines to send in one shot "+readLines);
		
		String s3[] = new String[readLines]; //Array to store maximum line lines.

		int k = 0; // Loop counter for readLines lines
		boolean isTimeZoneChanged = false; // variable to store the is time zone changed value
		
		// Keys are built as "<service>-<setting>", e.g. "shop-filterUrlPatterns".
		String filterUrlPatternProperty = serviceName + "-" + "filterUrlPatterns";
		// Never null; it returns "" when nothing is stored, so the trim at the restart comparison
		// has a value to work on.
		String oldFilterUrlPatterns = getFilterUrlPatterns(filterUrlPatternProperty);
		
		
		String slowTransactionCutOffKey = serviceName + "-" + "slowCutOff";
		String tolerateCutOffKey = serviceName + "-" + "toleratingCutOff";
		String urlLevelKey = serviceName + "-" + "url_level";
		String compoenentNamekey=serviceName.concat("-componentName");

		//This code for fill the PolingTime
		PollingTime pollTime= serviceNameAgentPollTimeMap.get(serviceName);
		if(pollTime ==null){
			serviceNameAgentPollTimeMap.putIfAbsent(serviceName, new PollingTime());
			pollTime = serviceNameAgentPollTimeMap.get(serviceName);
		}
		pollTime.updateTime();
		
		/*Check config download flag for new serviceName and put */
		configDownloadFlag.putIfAbsent(serviceName, false);

		// Settings are saved only when the agent says it restarted. Each save writes the whole
		// rum.properties file, and a failed save is only logged.
		if(agentRestarted!= null && agentRestarted.equalsIgnoreCase("true")) {

			if(componentName!= null && componentName.trim().length() > 0){
				configFile.setProperty(compoenentNamekey, componentName);
				try{
					configFile.save();
					logger.debug("Updated the new compoentName successfully to the service " + serviceName + " : " + componentName);
				} catch (Exception e) {
					logger.error("Error occurs while saving filterUrlPattern in property file " + e.getMessage());
					logger.trace("Error occurs while saving filterUrlPattern in property file ",e);
				}	
			}

			//If Aggregate Collection is yes, then store the flag for the service
			if(collAggr) {
				// The flag is written only when true; a later request with collAggr false does not
				// reset a stored true.
				String aggrCollStr= serviceName + "-" + "AggrColl";
				configFile.setProperty(aggrCollStr,collAggr);
				try{
					configFile.save();
					logger.debug("Updated the Aggregate Collector Flag {}", collAggr);
				}catch (Exception e) {
					logger.error("Error occurs while saving property file " + e.getMessage());
					logger.trace("Error occurs while saving property file ",e);
				}	
			}

			// A non-empty pattern string is saved only when it differs from the stored one,
			// ignoring case and surrounding whitespace.
			if (filterUrlPatterns != null &&  !oldFilterUrlPatterns.trim().equalsIgnoreCase(filterUrlPatterns.trim()) && filterUrlPatterns.trim().length() > 0){
				configFile.setProperty(filterUrlPatternProperty, filterUrlPatterns);

				try{
					configFile.save();
					logger.debug("Updated the new filterUrlPattern successfully to the service " + serviceName + " : " + filterUrlPatterns);
				} catch (Exception e) {
					logger.error("Error occurs while saving filterUrlPattern in property file " + e.getMessage());
					logger.trace("Error occurs while saving filterUrlPattern in property file ",e);
				}	
			}
			
			if (slowTransactionCutOff != null) {
				double sCutOff = 0;
				try {
					// An unparsable value stores 4000 rather than skipping the save; an absent
					// parameter stores nothing.
					sCutOff = Double.parseDouble(slowTransactionCutOff);
				} catch (Exception e) {
					sCutOff = 4000;
					logger.trace("Error while getting SlowTransactionCutOff from the agent request parameter, hence using default values");
				}
				configFile.setProperty(slowTransactionCutOffKey, sCutOff);

				try {
					configFile.save();
					logger.debug("Updated the new slowTransactionCutOff successfully to the service {} : {}" , serviceName,sCutOff);
				} catch (Exception e) {
					logger.error("Error occurs while saving slowTransactionCutOff in property file {}",e.getMessage());
					logger.trace("Error occurs while saving slowTransactionCutOff in property file ",e);
				}
			}
			
			if (tolerateCutOffIni != null) {
				double tolerateCutOff = 0;
				try {
					tolerateCutOff = Double.parseDouble(tolerateCutOffIni);
				} catch (Exception e) {
					// Same handling as the slow cutoff, with 16000 as the fallback when parsing
					// fails.
					tolerateCutOff = 16000;
					logger.trace("Error while getting tolerateCutOff from the agent request parameter, hence using default values");
				}
				configFile.setProperty(tolerateCutOffKey, tolerateCutOff);

				try {
					configFile.save();
					logger.debug("Updated the new tolerateCutOff successfully to the service {} : {}" , serviceName,tolerateCutOff);
				} catch (Exception e) {
					logger.error("Error occurs while saving tolerateCutOff in property file {}",e.getMessage());
					logger.trace("Error occurs while saving tolerateCutOff in property file ",e);
				}
			}
			
			if (urlLevel != null) {
				
				// url_level is stored exactly as sent, without validation.
				configFile.setProperty(urlLevelKey, urlLevel);

				try {
					configFile.save();
					logger.debug("Updated the new tolerateCutOff successfully to the service {} : {}" , serviceName, urlLevel);
				} catch (Exception e) {
					logger.error("Error occurs while saving tolerateCutOff in property file {}",e.getMessage());
					logger.trace("Error occurs while saving tolerateCutOff in property file ",e);
				}
			}
			
			// Set after the restart block even when some saves failed, which stops "sendConfig"
			// from being appended to later replies.
			configDownloadFlag.put(serviceName, true);
		}	

		/* Check whether collector timezone and agent timezone are different */
		if(!collAggr){
		// The time zone check runs only for requests that do not declare aggregate collection.
		// Otherwise isTimeZoneChanged stays false and no data is discarded.
		isTimeZoneChanged = checkForAnyTimeZoneChange(agentTimeZone, serviceName);
		}
		
		/** Get the aggregate collector flag from the RUM config */
		boolean isAggrCollector = false;
		boolean isFileRenamed = false;
		
		try{
			// Any failure to read the service config, including a missing entry, falls back to
			// file mode.
			ServiceConfig serviceConfig = RumPropsManager.getServiceConfig(serviceName);
			logger.debug("serviceConfig is {}",serviceConfig );
			isAggrCollector = Boolean.parseBoolean(serviceConfig.getAggrColl().trim());
		} catch(Exception e) {
			logger.debug("Error while checking Aggregate Collector flag for {}", serviceName);
			logger.trace("Error while checking for presence of data file for {}, hence collecting data through enhanced mode. {}",serviceName, e);
			isAggrCollector = false;
		}

		// Defaults to true when the IncludeOldData property is absent. In that case every
		// "<service>-<millis>" file is kept and the oldest is served first.
		boolean includeOldData = getIncludeOldData();
		
		
		/** Check whether the request file is consecutive request from the agent. 
		 * If so, no need to create new file in this scenario*/
		if(isConsecutiveRequest == null){

			
			if(!includeOldData)
				deleteOldDataFiles(serviceName, dataDir);	// Delete old file created during this run
			
			long fileTimeStamp = System.currentTimeMillis();

			// For example "shop-1234567890123"; getOldDataFiles later parses the part after the
			// last '-' back to a long.
			String serviceFileName = serviceName + "-" + fileTimeStamp; // Format serviceName-timeStamp.

			logger.debug("Creating synchronization lock to rename the data file");
			logger.debug("Current file to be renamed to a file ["+serviceFileName+"]");

			/** Synchronized read write block with RumDataReceiver servlet.
			 * Same object is used in both the servlets for RumDataReceiver and RumMeasureData. 
			 */
			synchronized ( RumDataReceiver.getReadWriteSyncObj(serviceName) ) {

				try {
					File file = new File(dataDir + serviceName);//Get the data file
					if (file.exists()) {
						boolean status = file.renameTo(new File(dataDir + serviceFileName));
						if (status) {
							logger.debug("File has been renamed successfully !!!");
							/** Set the line count to 0 */
							RumDataReceiver.lineCountPerSite.put(serviceName,Long.valueOf(0));

							// Remembers the timestamp so that getLastRenameDataFile can rebuild
							// the renamed file's name when old data is not included.
							othersConfigFile.setProperty("lastRenamedFile" + "-" + serviceName, fileTimeStamp);
							try {
								othersConfigFile.save();
							}catch (Exception e) {
								logger.error("Error occurs while saving property file "+e.getMessage());
								logger.trace("Error occurs while saving property file ",e);
							}
							isFileRenamed = true;
						} else {
							logger.debug("Agent call is unable to rename the current working service file ["+serviceName+"]  to a temp file ["+serviceFileName+"]");
						}
					}else {
						logger.debug("Agent call is unable to find the service file ["+serviceName+"] in DIR ["+dataDir+"]");
					}
				} catch (Exception e) {
					logger.error("Error in reading file while req from agent for the service "+e.getMessage());
					logger.trace("Error in reading file while req from agent for the service ",e);
				}
			}	
		}

		// File mode runs when this request renamed a file or the service is not an aggregate
		// collector. Otherwise the aggregate branch below runs.
		if(isFileRenamed || !isAggrCollector){

			logger.debug("Rename the datafile is compleated, so synchronization lock is released to data file !!!");
			/** Synchronized read operation of the renamed data file for the service. */
			logger.debug("Creating synchronization lock to read the data file !!!");

			// A separate per-service lock from the rename lock. It serializes concurrent agent
			// reads and trims of the same renamed file.
			synchronized ( getReadOnlySyncObject(serviceName) ) {
				int oldFileCount = 0;

				if(includeOldData) {
					// Timestamps are Longs, so the sort is numeric and oldest first, e.g. [250,
					// 100] becomes [100, 250] and "shop-100" is read. oldFileCount also counts
					// that file itself.
					ArrayList oldFileList = getOldDataFiles(serviceName, dataDir);
					if(oldFileList != null){
						Collections.sort(oldFileList);
						oldFileCount = oldFileList.size();
						if(oldFileCount > 0) {
							/* If the time zone is changed, removing all the old data files */
							if(isTimeZoneChanged) {
								// On a time zone change every renamed file is deleted.
								// dataFilePath is left pointing at the last deleted file, so the
								// existence check fails and nothing is sent.
								for(int i=0; i<oldFileList.size(); i++){
									dataFilePath = dataDir + serviceName + "-" +oldFileList.get(i);
									removeFile(dataFilePath);
								}
								logger.debug("The time zone of the agent and collector is different and hence throwing away the old data !!");
							}else {
								dataFilePath = dataDir + serviceName + "-" +oldFileList.get(0);
							}
						}
					}
				}else {
					// Without old data only the last renamed file is used. If no timestamp was
					// ever stored the name becomes "<service>-0".
					dataFilePath = dataDir + serviceName + "-"+ getLastRenameDataFile(serviceName);
					if(isTimeZoneChanged){
						removeFile(dataFilePath);
						logger.debug("The time zone of the agent and collector is different and hence throwing away the old data !!");
					}
				}

				File file = new File(dataFilePath);
				if (file.exists()) {

					logger.debug("Reading data from renamed service file !!! ["+dataFilePath+"]");

					int totalLineCount = 0;

					try {

						// Reads are UTF-8, matching the encoding removeLines uses when it rewrites
						// the remaining lines.
						BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dataFilePath), "UTF-8"));

						// At most readLines lines are read. Once the file ends, readLine returns
						// null and the remaining slots are skipped.
						for (k = 0; k < readLines; k++) {
							s3[k] = in.readLine();
							if (s3[k] != null) {
								if (s3[k] == null) {
									removeFile(dataFilePath); // Remove the file once all the data is read from the file.
								}
								s3[k] = s3[k].trim();
								int r3 = s3[k].length();
								logger.trace("s[k]: {} and length of s[k]: {}" , s3[k], s3[k].length());
								try {
									// A line holds records split by "~!~", each record is
									// "id$#$fields", fields are split by "~$~", and each field is
									// "key#$#value". For example "g1$#$a#$#1~$~b#$#2~!~g2$#$c#$#3"
									// yields {g1={a=1,b=2}, g2={c=3}}.
									s = egTokenizer(s3[k], "~!~"); // Read one complete line
								} catch (Exception e) {
									logger.error("Exception while parsing the beacon line content using delimiter ~!~.");
									logger.error("Exception Message is : " + e.getMessage());
									logger.trace("Exception while parsing the beacon line content using delimiter ~!~.", e);
								}

								/**
								 * Read data in the line one by one and create
								 * Hashtable for the data and create GUid Hashtable
								 * */
								if (s != null && s.size() != 0) {
									for (int j = 0; j < s.size(); j++) {
										// Each record gets a fresh table, so fields from one
										// record never leak into the next.
										keyValues = new Hashtable<String, String>();
										try {
											s1 = egTokenizer((String) s.get(j),"$#$"); // Read one system data from complete line.
											if (s1 != null && s1.size() != 0) {
												logger.trace("==>" + (String) s1.get(0) + "<==");
												// A record without "$#$" tokenizes to one element,
												// so get(1) throws and is caught below.
												s2 = egTokenizer((String) s1.get(1), "~$~");
											} else {
												continue;
											}
										} catch (Exception e) {
											logger.error("Exception while parsing the beacon line content using delimiter ~$~.");
											logger.error("Exception Message is : " + e.getMessage());
											logger.trace("Exception while parsing the beacon line content using delimiter ~$~.", e);
										}

										if (s2 != null && s2.size() != 0) {
											logger.trace("====>" + s2 + "<=====");

											for (int y = 0; y < s2.size(); y++) {
												try {
													ArrayList s3v = egTokenizer((String) s2.get(y), "#$#");
													if (s3v != null) {
														// A field without "#$#" has a single token, so
														// get(1) throws and only that field is dropped.
														keyValues.put((String) s3v.get(0), (String) s3v.get(1));
													}
												} catch (Exception e) {
													logger.error("Exception while parsing the beacon line content using delimiter #$#.");
													logger.error("Exception Message is : " + e.getMessage());
													logger.trace("Exception while parsing the beacon line content using delimiter #$#",e) ;
												}

											}
											logger.trace("==>" + keyValues + "<==");

											try {
												// Records are keyed by id across all lines read, so
												// a later record with the same id replaces the
												// earlier one.
												serviceKeyList.put( (String) s1.get(0),keyValues);
											} catch (Exception e) {
												logger.error("Exception while iterating serviceKeyList content.");
												logger.error("Exception Message is : " + e.getMessage());
												logger.trace("Exception while iterating serviceKeyList content.", e);
											}
										}
									}
								}
							}
						}
						// The file reply is [records, "true" or "false", optionally "sendConfig"].
						serviceKeyList2.add(serviceKeyList);						
						long dataListSize = serviceKeyList.size();
						if (in != null) {
							in.close();
						}

						// Counted after reading, so the total still includes the lines just sent.
						// For example, 30 lines with readLines 25 leaves 5 lines pending.
						totalLineCount = getLineCount(dataFilePath); //Get total line count.

						// "false" is sent only when this file fits in one reply and no other
						// renamed file was counted. With old data included, oldFileCount is at
						// least 1 whenever a file was found here, so that path replies "true".
						if (totalLineCount <= readLines && oldFileCount <=0) {
							serviceKeyList2.add("false");// Tell the agent that no more data is pending
							// The entry always exists, because putIfAbsent ran earlier in this
							// request.
							if(!configDownloadFlag.get(serviceName)){
								serviceKeyList2.add("sendConfig");
								logger.debug("Message sent to eG Agent to send config for {}",serviceName);
							}
						} else{
							serviceKeyList2.add("true");
						}

						ServletOutputStream sos = response.getOutputStream();
						ObjectOutputStream oos = null;

						if (sos != null) {
							// Java serialization: the agent must deserialize an ArrayList holding
							// Hashtables and Strings.
							oos = new ObjectOutputStream(sos);
						} else {
							logger.warn("ServletOutputStream object is NULL. The data is not sent");
						}
						if (oos != null) {
							oos.writeObject(serviceKeyList2);
							oos.flush();
							oos.close();
							logger.debug("Data is sent to agent from file !!!");
						} else {
							logger.warn("ObjectOutputStream object is NULL. The data is not sent");
						}

					} catch (Exception e) {
						logger.error("Exception while sending the data to agent : "+e.getMessage());
						logger.trace("Exception while sending the data to agent",e);
						// The metric bean is null for service names shorter than two characters,
						// so no failure is counted for those.
						if( rmdMetricBean !=null){
							rmdMetricBean.addNumberOfFailedReqs();
						}
					} 
					//Deleting sent data from dump file
					try {
						logger.debug("Deleting sent data from the service file !!!");
						// Trimming runs whether or not the write above succeeded, removing the
						// first readLines lines; removeLinesFromFile deletes the file once nothing
						// remains.
						if (totalLineCount > 0) {
							if (file.exists()) {
								removeLinesFromFile(dataFilePath,readLines);
							}
						}		

						// A count of 0 means the file was empty or could not be read for counting;
						// either way the file is removed.
						if (totalLineCount == 0) {
							if (file.exists()) {
								removeFile(dataFilePath);
							}
						}

					} catch (Exception e) {
						logger.error("Error while deleting sent data from the service file : "
								+ dataFilePath+"   :  "+e.getMessage());
						logger.trace("Error while deleting sent data from the service file : "
								+ dataFilePath,e);
					}	
					logger.debug("Reading the file is completed, so releasing the synchronization lock !!!");
					// Returning inside the lock ends the request. When the file is missing,
					// execution instead falls through to the log below and the response gets no
					// body.
					return;
				} 
				logger.debug("The service file not found for reading data ["+serviceName+"]");
			}
		} else {

			/* Record the time of the last agent request for this service */
			long currentTime = System.currentTimeMillis();
			// Aggregate mode: each request's time is stored in Others.properties, and a failed
			// save is only logged.
			othersConfigFile.setProperty("lastAgentRequest" + "-" + serviceName, currentTime);

			try {
				othersConfigFile.save();
			}catch (Exception e) {
				logger.error("Error occurs while saving property file "+e.getMessage());
				logger.trace("Error occurs while saving property file ",e);
			}

			RUMAggregateStats tempStats = null;


			String sLimit = request.getParameter("sLimit");
			String eLimit = request.getParameter("eLimit");
			String nLimit = request.getParameter("nLimit");
			String mPeriod = request.getParameter("mPeriod");

			ServiceStatistics servStats = ServiceManager.getManager().getServiceStatistics(serviceName);

			// Applies the agent's data dump limits and wait period before the payload is
			// assembled.
			setDDLimit(servStats,sLimit,eLimit,nLimit,mPeriod);

			// The lock object supplied by ServiceStatistics is held while the payload is taken and
			// assembled.
			synchronized (servStats.getSyncObject()) {
				tempStats = servStats.websiteTestHashMap().get(serviceName);

				if(tempStats != null) {
					logger.info("Sending beacons to agent for Website-id {}, count={}",serviceName, tempStats.getPageViews());
				}else {
					logger.info("No data to be sent from collector to agent");
				}
				((Hashtable) serviceKeyList).put(serviceName, servStats.handOverCompleteHashMap());  

				// The aggregate reply is [records, slow/error/healthy dumps, JS dumps, optionally
				// "sendConfig"].
				serviceKeyList2.add(serviceKeyList);
				serviceKeyList2.add(servStats.sendDDToAgent());
				serviceKeyList2.add(servStats.sendJSDDToAgent());

				if(!configDownloadFlag.get(serviceName)){
					serviceKeyList2.add("sendConfig");
					logger.debug("Message sent to eG Agent to send config for {}",serviceName);
				}
			}

			logger.debug("data to be sent from collector {}", serviceKeyList2);

			ObjectOutputStream oos = null;
			try {
				ServletOutputStream sos = response.getOutputStream();

				if (sos != null) {
					oos = new ObjectOutputStream(sos);
				} else {
					logger.warn("ServletOutputStream object is NULL. The data is not sent");
				}
				// The timing covers only serializing and flushing to the response stream.
				long start = System.currentTimeMillis();
				if (oos != null) {
					oos.writeObject(serviceKeyList2);
					oos.flush();
					long end = System.currentTimeMillis();
					
					// Runs after the send, re-serializing the list only to record its byte size
					// for dataSize.
					getBytesFromList(serviceKeyList2,serviceName);
					logger.info("Time taken to send beacons to agent for Website-id {}= {} ms",serviceName, (end - start));
					logger.debug("Data is sent to agent from file !!!");
					lastDataTransferTime.put(serviceName, end-start);
				} else {
					logger.warn("ObjectOutputStream object is NULL. The data is not sent");
				}

			} catch (Exception e) {
				logger.error("Exception while sending the data to agent : {} ",e);
				logger.trace("Exception while sending the data to agent : {}",e);
				if( rmdMetricBean !=null){
					rmdMetricBean.addNumberOfFailedReqs();
					rmdMetricBean.setExceptionMessage(e.getMessage());
				}
			} finally {
				// Closing in finally releases the stream even when writing failed; a failed close
				// is ignored.
				if(oos != null){
					try{
						oos.close();
					}catch(Exception e){
					}
				}
			}

		}
	}

	/**
	 * Applies the data dump limits and the maximum wait time sent by the agent.
	 */

	private void setDDLimit(ServiceStatistics servStats, String sLimit, String eLimit, String nLimit, String mPeriod) {
		// Each limit starts at getMaxDDLimit and is replaced only by a parsable value; an
		// unparsable one falls back to the same maximum.
		int slimit = servStats.getMaxDDLimit();
		int elimit = servStats.getMaxDDLimit();
		int hlimit = servStats.getMaxDDLimit();
		// The fallback period, in seconds, used when mPeriod is present but not an integer.
		int defaultTime = 5 * 60; // 300 seconds

		int time = defaultTime;

		long oldTime = servStats.getMaxWaitTime();


		if(sLimit != null && sLimit.length() > 0) {
			try{
				slimit = Integer.parseInt(sLimit); 

			}catch(Exception ee) {
				slimit = servStats.getMaxDDLimit(); 
			}
		}
		servStats.setMaxSlowDDLimit(slimit);

		if(eLimit != null && eLimit.length() > 0) {
			try{
				elimit = Integer.parseInt(eLimit); 

			}catch(Exception ee) {
				elimit = servStats.getMaxDDLimit(); 
			}
		}
		servStats.setMaxErrorDDLimit(elimit);

		if(nLimit != null && nLimit.length() > 0) {
			try{
				hlimit = Integer.parseInt(nLimit); 

			}catch(Exception ee) {
				hlimit = servStats.getMaxDDLimit(); 
			}
		}
		servStats.setMaxHelathyDDLimit(hlimit);


		// Without mPeriod the stored max wait time is left unchanged.
		if(mPeriod != null && mPeriod.length() > 0) {
			try{
				time = Integer.parseInt(mPeriod); 

			}catch(Exception ee) {
				time = defaultTime; 
			}
			//Convert the period from seconds to milliseconds
			long waitTime = time * 1000L;
			long defaultTime2 = ServiceStatistics.getMaxWaitDefaultTime();
			if(waitTime > defaultTime2)
				servStats.setMaxWaitTime((long)(2.5 * waitTime));
			else
				servStats.setMaxWaitTime(defaultTime2);

		}
	}

	/* Remove the lines from the data dump file  */
	private void removeLinesFromFile(String fileName, int numberOfLines) {
		int totalLineCount = 0;

		// Zero only counts the lines. Any other value strips that many leading lines and returns
		// the count left; a result of 0 deletes the file. For example, 30 lines minus 25 leaves 5
		// and the file stays.
		if (numberOfLines == 0) {
			totalLineCount = getLineCount(fileName);
		} else {
			totalLineCount = removeLines(fileName, numberOfLines);
		}
		if (totalLineCount == 0) {
			removeFile(fileName);
		}
		if (totalLineCount < 0) {
			return;
		}
	}

	/* Get the line count from the data dump file.  */
	private int getLineCount(String filename) {
		// Returns the count reached so far when reading fails, and 0 when the file cannot be
		// opened. In that case br is null and the resulting close failure is caught and logged.
		int lineCount = 0;
		BufferedReader br = null;

		try {

			br = new BufferedReader(new FileReader(new File(filename)));

			while (br.readLine() != null) {
				lineCount++;
			}

		} catch (Exception e) {
			logger.error("Error while getting the line counts from file : "	+ filename+"   "+e.getMessage());
			logger.trace("Error while getting the line counts from file : "	+ filename,e);
		} finally {

			try {
				br.close();
				br = null;
			} catch (Exception ree) {
				logger.error("Error closing BufferedReader in getLineCount() for file is : "+ filename+"   "+ree.getMessage());
				logger.trace("Error closing BufferedReader in getLineCount() for file is : "+ filename,ree);
			}
		}
		return lineCount;
	}

	/* Removes the beacon lines from the data dump file */
	private int removeLines(String fileName, int numberOfLines) {
		String tempFile = fileName + "_temporary";
		PrintWriter pw = null;
		BufferedReader br = null;
		int lineCount = 0;
		int currentLineNumber = 0;
		String line = null;
		boolean copied = false;

		try {
			// Autoflush is on, and the UTF-8 encoding matches the reader.
			pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"), true);
			br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));

			while ((line = br.readLine()) != null) {
				if (currentLineNumber >= numberOfLines) {
					lineCount++;
					pw.println(line);
				}
				currentLineNumber++;
			}
			// PrintWriter swallows IO errors; checkError flushes and reports whether any write
			// failed.
			copied = !pw.checkError();
		} catch (Exception e) {
			logger.error("Error while removing lines from file : " + fileName+"   "+e.getMessage());
			logger.trace("Error while removing lines from file : " + fileName,e);
		} finally {

			try {
				if (br != null)
					br.close();
				br = null;
				if (pw != null)
					pw.close();
				pw = null;
				
				if (copied) { // the data file is replaced only by a complete copy of its remaining lines
					removeFile(fileName);
					fileRename(tempFile, fileName);
				}
				// After a successful rename the temporary file no longer exists and this does
				// nothing. Otherwise it removes the partial copy, leaving the original untouched.
				removeFile(tempFile);

			} catch (Exception e) {
				logger.error("Error closing BufferedReader or PrintWriter in removeLines() for files tempFile is : "+ tempFile+" fileName is : "+ fileName+"   "+e.getMessage());
				logger.trace("Error closing BufferedReader or PrintWriter in removeLines() for files tempFile is : "+ tempFile+" fileName is : "+ fileName,e);
			}
		}
		return lineCount;
	}

	/* Rename the beacons data dump file */
	private void fileRename(String fileNameFrom, String fileNameTo) {
		logger.debug("File renaming from file " + fileNameFrom + " to file " + fileNameTo);
		try {
			File fileFrom = new File(fileNameFrom);
			if (fileFrom.exists()) {
				// renameTo's result is only logged. A failed rename leaves the source in place for
				// the caller's next step.
				boolean status = fileFrom.renameTo(new File(fileNameTo));
				if (status) {
					logger.debug("File has been renamed successfully !!!");
				}
			}
		} catch (Exception e) {
			logger.error("Error while renaming file Source is : " + fileNameFrom+ " Destination is : "+ fileNameTo,e);
			logger.trace("Error while renaming file Source is : " + fileNameFrom+ " Destination is : "+ fileNameTo,e);
		}
	}

	/* Remove the beacons data dump file */
	private void removeFile(String fileName) {
		// Missing files are ignored, and a failed delete is not reported.
		File file = new File(fileName);
		try {
			if (file.exists()) {
				file.delete();
			}
			if (file.exists() && file.length() < 0) {
				file.delete();
			}

		} catch (Exception e) {
			logger.error("Error while deleting the file : " + file+"  "+e.getMessage());
			logger.trace("Error while deleting the file : " + file,e);
		}
	}

	/* Read the value of maxLineCount from rum.property file. */
	private int getMaxLineCount() {
		// Defaults to 3000. A missing, non-integer or list-valued property keeps the default,
		// since any cast or parse error is caught.
		int lineCount = 3000;
		String propertyValue = "";
		try {
			propertyValue = (String) configFile.getProperty("maxLineCount");
			if (propertyValue != null) {
				lineCount = Integer.parseInt(propertyValue);
			} else {
				logger.warn("lineCount variable in getMaxLineCount() is null or empty !!!");
			}
		} catch (Exception e) {
			logger.error("Error while parsing maxLineCount property from String to integer : "+ propertyValue+"  "+e.getMessage());
			logger.trace("Error while parsing maxLineCount property from String to integer : "+ propertyValue,e);
		}
		return lineCount;
	}

	private String getLastRenameDataFile(String name) {
		// "0" is returned when no rename was recorded, so callers build "<service>-0", which
		// normally does not exist.
		String fileName = "0";

		try {
			Object tempFile = othersConfigFile.getProperty("lastRenamedFile" + "-" + name);
			if (tempFile != null) {
				fileName = tempFile.toString();
				fileName = fileName.trim();
			} else {
				logger.warn("fileName variable in getLastRenameDataFile() is null or empty !!!");
			}
		} catch (Exception e) {
			logger.error("Error in getting the lastRenamedFile value for service : "+ name+"  "+e.getMessage());
			logger.trace("Error in getting the lastRenamedFile value for service : "+ name,e);
		}
		return fileName;
	}
	
	private boolean getIncludeOldData() {
		// Defaults to true when the property is absent. Any stored text other than "true"
		// (ignoring case) gives false.
		boolean includeOldData =  true ;
		String propertyValue = "";
		try {
			propertyValue = (String) configFile.getProperty("IncludeOldData");
			if (propertyValue != null) {
				includeOldData =  Boolean.parseBoolean(propertyValue);
			} else {
				logger.warn("property variable in getIncludeOldData() is null or empty !!!");
			}
		} catch (Exception e) {
			logger.error("Error while parsing IncludeOldData property from String to boolean : "+ propertyValue+"  "+e.getMessage());
			logger.trace("Error while parsing IncludeOldData property from String to boolean : "+ propertyValue,e);
		}
		return includeOldData;
	}

	/* Read the readLines constant value from the properties file */
	private int getReadingCount() {
		// Defaults to 25. The default survives a failed parse because lineCount is assigned only
		// after parsing succeeds.
		int lineCount = 25;
		String propertyValue = "";
		try {
			propertyValue = (String) configFile.getProperty("readLines");
			if (propertyValue != null) {
				lineCount = Integer.parseInt(propertyValue);
			} else {
				logger.warn("lineCount variable in getReadingCount() is null or empty !!!");
			}
		} catch (Exception e) {
			logger.error("Error while parsing readLines property from String to Integer : "+ propertyValue+"  "+e.getMessage());
			logger.trace("Error while parsing readLines property from String to Integer : "+ propertyValue,e);
		}
		return lineCount;
	}

	/**
	 * A utility function for getting the fields from a separator delimited string,  
	 * @param text Separator delimited string values. 
	 * @param sep The separator.
	 * @return ArrayList that contains the value in each field, or null for a null or empty text.
	 */
	public static ArrayList egTokenizer(String text, String sep) {
		// Null or empty text gives null rather than an empty list, so callers check for null.
		if (text == null || text.length() == 0) {
			return null;
		}
		ArrayList tokenData = new ArrayList();
		String value = null;

		int sep_size = sep.length();
		int start = 0;
		int end = text.indexOf(sep);
		// Every separator closes a token, so "a~!~b~!~" gives ["a","b",""], and text without the
		// separator gives a one-element list.
		while (end >= 0) {
			value = text.substring(start, end);
			tokenData.add(value);
			start = end + sep_size;
			end = text.indexOf(sep, start);
		}
		value = text.substring(start);
		tokenData.add(value);

		return tokenData;

	}

	// The time zone is stored under the bare service name. Returns "" when it is missing or empty,
	// which makes the caller compare against the collector's default zone.
	private String getTimeZone(String serviceName) {

		String timeZone = "";

		try {
			String tempTimeZone = (String) configFile
			.getProperty(serviceName);
			if (tempTimeZone != null && tempTimeZone.length() > 0) {
				timeZone = tempTimeZone;
			} else {
				logger
				.warn("tempTimeZone variable in getTimeZone() is null or empty !!!");
			}
		} catch (Exception e) {
			logger.error("Error in getting the time zone string from rum properties file for service : "+ serviceName+"  "+e.getMessage());
			logger.trace("Error in getting the time zone string from rum properties file for service : "+ serviceName,e);
		}
		return timeZone;
	}

	public ArrayList getOldDataFiles(String serviceName, String dataDir) {
		final ArrayList arrList = new ArrayList();
		try {
			File file = new File(dataDir); 
			// The filter is used only to collect timestamps; the names list returns is discarded.
			// Names split at the last '-', so "my-shop-123" matches service "my-shop" with 123,
			// and a suffix like "123_temporary" fails to parse and is only logged.
			file.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					int idx = name.lastIndexOf("-");
					if(idx > 0) {
						String deviceId = name.substring(0, idx);
						String timestamp = name.substring(idx+1);

						if((deviceId != null) && deviceId.equals(serviceName) && (timestamp != null)) {

							try{
								arrList.add(Long.parseLong(timestamp));
							}catch(Exception e){
								logger.error("Error in parsing the timestamp string to long value : "+timestamp+"  "+e.getMessage());
								logger.trace("Error in parsing the timestamp string to long value : "+timestamp,e);
							}
							return true;
						}else
							return false;
					}else
						return false;
				}
			});
		}catch(Exception e){
			logger.error("ERROR in reading old data file for service "+serviceName+"   "+e.getMessage());
			logger.trace("ERROR in reading old data file for service : "+serviceName,e);
		}
		// Holds Long timestamps, and is empty when the directory is missing or unreadable.
		return arrList;
	}

	private void deleteOldDataFiles(String serviceName, String dataDir) {
		try {
			File file = new File(dataDir); 
			// Uses the same name matching as getOldDataFiles, but deletes each matching file from
			// inside the filter.
			file.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					int idx = name.lastIndexOf("-");
					if(idx > 0) {
						String deviceId = name.substring(0, idx);
						String timestamp = name.substring(idx+1);

						if((deviceId != null) && deviceId.equals(serviceName) && (timestamp != null)) {
							String path = dir+File.separator+name;
							try{
								if((new File(path)).delete())
									logger.debug("Succssfully deleted the old data file : "+path);
								else
									logger.warn("Not able to delete the old data file : "+path);	
							}catch(Exception e) {
								logger.error("Error in deleting old data file "+path+"  "+e.getMessage());
								logger.trace("ERROR in deleting old data file "+path,e);
							}

							return true;
						}else
							return false;
					}else
						return false;
				}
			});
		}catch(Exception e){
			logger.error("ERROR in reading old data file for service "+serviceName+"  "+e.getMessage());
			logger.trace("ERROR in reading old data file for service : "+serviceName,e);
		}

	}

	@SuppressWarnings("unchecked")
	private String getReadOnlySyncObject(String serviceName) {
		String syncObject = null;
		try {
			syncObject = (String) readOnlySyncObjTable.get(serviceName);
			if(syncObject == null) {
				logger.debug("Synchronizatione object is null for service "+serviceName+", creating a new Synchronization object");
				// Hashtable methods are synchronized, so putIfAbsent gives racing first callers
				// the same object. new String creates a distinct instance, so other code that
				// synchronizes on an equal string does not share this lock.
				readOnlySyncObjTable.putIfAbsent(serviceName, new String(serviceName));
				syncObject = (String) readOnlySyncObjTable.get(serviceName);
			}else{
				logger.debug("Synchronizatione object is available  for service "+serviceName+", using a existing Synchronization object");	
			}
		} catch(Exception e) {
			logger.error("ERROR in getting readOnlySyncObjTable for service "+serviceName, e);
		}
		return syncObject;
	}

	public String getFilterUrlPatterns(String serviceFilterUrlPropertyKey) {
		String serviceFilterUrlPattern = "";
		try {

			String tempOldFilterUrlPatterns = (String) configFile.getProperty(serviceFilterUrlPropertyKey);
			// Returns "" rather than null when the key is missing or empty.
			if (tempOldFilterUrlPatterns != null && tempOldFilterUrlPatterns.length() > 0) {
				serviceFilterUrlPattern = tempOldFilterUrlPatterns;
			} else {
				logger.trace("RumMeasureData tempOldFilterUrlPatterns variable in getFilterUrlPatterns() is null or empty !!!");
			}
		} catch (Exception e) {
			logger.error("RumMeasureData Error in getting the filterUrlPattern string from rum properties file for service : "+ serviceFilterUrlPropertyKey +"  "+e.getMessage());
			logger.trace("RumMeasureData Error in getting the filterUrlPattern string from rum properties file for service : "+serviceFilterUrlPropertyKey,e);
		}
		return serviceFilterUrlPattern;
	}

	/**
	 * This method filling the Configured Site details to a HashMap and send to RumMetricHandler to store the details
	 * @param request
	 */
	private void setConfiguredSitesDetails( HttpServletRequest request ){
		try{
			HashMap configuredSitesMap = new HashMap();
			
			String siteId= request.getParameter("service");
			String componentName = request.getParameter("componentName");
			String agentIP = request.getParameter("agentIP");
			String managerIP = request.getParameter("managerIP");
			String managerPort = request.getParameter("managerPort");
			String collector = request.getParameter("collectorName");
			
			Date currentDate = new Date();
			
			// All six parameters must be present. Otherwise an empty map is still passed to the
			// handler.
			if( siteId!=null && componentName!= null && agentIP!=null && 
					managerIP!= null && managerPort!= null && collector!=null ){
				
				HashMap siteDetails = new HashMap();
				siteDetails.put("siteId",siteId);
				siteDetails.put("componentName",componentName);
				siteDetails.put("collectorName",collector);
				siteDetails.put("agentIP",agentIP);
				// Manager address and port are joined as "ip:port".
				siteDetails.put("managerIPAndPort",managerIP+":"+managerPort);
				siteDetails.put("lastAgentReqTime",currentDate.toString());
				
				configuredSitesMap.put(siteId,siteDetails);
			}
			 RumMetricHandler.getInstance().updateeGManagedSitesDetails(configuredSitesMap);
		}catch( Exception exp ){
			logger.error("[RumMeasureData][setConfiguredSitesDetails] Exception occured while getting configured site informations: ",exp);
		}
	}

	
	/**
	 * Returns the metric bean of the service, or null when no valid service name is given
	 */

	private RMDMetricBean getRMDMetricBean( String serviceName ){
		RumMetricHandler rmh = RumMetricHandler.getInstance();
		RMDMetricBean rmdMetricBean=null;
		// Names shorter than two characters get no bean, e.g. "a" returns null. Callers check for
		// null before counting failures.
		if( serviceName !=null && serviceName.length() > 1 ){	
			rmdMetricBean = rmh.getRMDetricBean( serviceName );
			rmdMetricBean.addReqs();	
		}
		return rmdMetricBean;
	}
	
	// Returns 0.0 for a service that has never polled.
	public static double averagePollTime(String serviceName){
		PollingTime temp= serviceNameAgentPollTimeMap.get(serviceName);
		double averagePollTime=0.0;
		if(temp!=null){
			averagePollTime=temp.getAveragePollingTime();
		}
		return averagePollTime;
		
	}
	
	public static int dataSize(String serviceName){
		

		// Returns 0 until an aggregate reply has been sent for the service.
		if(serviceNameDataSize!=null && serviceNameDataSize.containsKey(serviceName)){
		return serviceNameDataSize.get(serviceName);
		}
		else 
		return 0;
	}
	
	// A second serialization of the same list in memory, so the recorded size includes the
	// serialization stream header.
	private static void getBytesFromList( ArrayList serviceKeyList , String serviceName) throws IOException{
		 ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         ObjectOutputStream os = new ObjectOutputStream(byteOut);
         os.writeObject(serviceKeyList);
         os.close();
         serviceNameDataSize.put(serviceName, byteOut.toByteArray().length);
    }
	
	private void deleteXMLFile(String serviceName){
		try{
			// The file "<service>-geolocation-local-map.xml" sits in WEB-INF/lib. The result of
			// the delete is ignored.
			String path = egInstalledDir + File.separator+ "WEB-INF" + File.separator+ "lib" + File.separator + serviceName + "-geolocation-local-map.xml";
			File dataFile = new File(path);
			dataFile.delete();
		}catch(Exception ex){
			logger.error("Error while deleting XML file {}",ex);
		}
	}
	
	public void initializeOthersConfigFile(){
		// File.separator.concat yields "/Others.properties" (or "\\Others.properties"), so the
		// path needs no extra separator.
		String filePath = egInstalledDir + File.separator+ "WEB-INF" + File.separator+ "lib" + File.separator.concat("Others.properties");
		try{
			File othersConfig = new File(filePath);
			if(othersConfig.exists()){
				othersConfigFile = new PropertiesConfiguration(filePath);
				othersConfigFile.setReloadingStrategy(new FileChangedReloadingStrategy());
			}else{
				// A missing file is created empty first. If creation reports false,
				// othersConfigFile stays null.
				boolean isFileCreated = othersConfig.createNewFile();
				if(isFileCreated){
					logger.debug("Others.properties file was created");
					othersConfigFile = new PropertiesConfiguration( filePath );
					othersConfigFile.setReloadingStrategy(new FileChangedReloadingStrategy());
				}
			}
		}catch( Exception exp ){
			logger.error("[RumMetricHandler] Exception occured while getting data from rum.prop file: "+exp);
		}
	}
	
	/**
	 * This method for check whether any time change occurred between the agent and collector
	 * @param agentTimeZone
	 * @param serviceName
	 * @return boolean true if time zone changed else false
	 */
	private boolean checkForAnyTimeZoneChange(String agentTimeZone, String serviceName) {
		boolean isTimeZoneChanged = false;
		/* getting time zone from rum.properties file. */
		String collTimeZone = getTimeZone( serviceName );
		// A null agent zone, or one equal to the stored zone (ignoring case and surrounding
		// whitespace), counts as no change and stores nothing.
		if(agentTimeZone != null && !collTimeZone.trim().equalsIgnoreCase(agentTimeZone.trim())) {

			// With no stored zone, the collector's default zone is compared by short non-daylight
			// display name. For example, agent "Asia/Kolkata" against collector "UTC" compares
			// "IST" with "UTC" and reports a change.
			if(collTimeZone.trim().length() <= 0){
				/* No stored time zone yet, so compare with the collector's default time zone.*/

				TimeZone collectorTimeZone = TimeZone.getTimeZone(TimeZone.getDefault().getID());
				// TimeZone.getTimeZone maps an unknown ID to GMT, so an unrecognised agent zone is
				// compared as "GMT".
				TimeZone agentDemoTimeZone = TimeZone.getTimeZone( agentTimeZone );

				String collectorTimeZone1 = collectorTimeZone.getDisplayName(false, TimeZone.SHORT);
				String agentTimeZone1 = agentDemoTimeZone.getDisplayName( false , TimeZone.SHORT );

				if(!collectorTimeZone1.equalsIgnoreCase(agentTimeZone1)){
					logger.debug("Since collTimeZone and agentTimeZone are different, isTimeZoneChanged is being set to true");
					isTimeZoneChanged = true;
				}
			}else{
				// A stored zone that differs from the agent's always counts as a change.
				isTimeZoneChanged = true;
			}

			// The agent's zone is stored on any difference, so the next request with the same zone
			// reports no change.
			configFile.setProperty(serviceName, agentTimeZone);

			try{
				configFile.save();
				logger.debug("Updated the agent time zone "+agentTimeZone);
			}catch (Exception e) {
				logger.error("Error occurs while saving property file "+e.getMessage());
				logger.trace("Error occurs while saving property file ",e);
			}
		}

		return isTimeZoneChanged;
	}

}
