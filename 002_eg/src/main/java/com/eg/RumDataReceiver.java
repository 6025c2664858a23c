package com.eg;

import com.eg.mon.RDRMetricBean;
import com.eg.rum.org.slf4j.Logger;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public class RumDataReceiver extends HttpServlet {

	/**
	 * Shared logger for all receiver activity; most failure paths log only the message at error
	 * level and the full stack trace at trace level.
	 */
	public static Logger logger = LogbackUtils.getLogger("beacon-receiver");

	/**
	 * Base directory for data and configuration, set once in init from EG_LOG_HOME or from the
	 * servlet context path.
	 */
	public static String webAppDir = null;
	/**
	 * Maps a service name, which is also the name of its data file, to the Long number of lines
	 * written to that file; initializeLineCount seeds it, and it is compared against the per-site
	 * line limit before each write.
	 */
	public static Hashtable lineCountPerSite = new Hashtable();
	/**
	 * Caches the time zone property per service so RumPropsManager is asked only until a value is
	 * found; services without one are looked up again on every beacon because null is never
	 * stored.
	 */
	public static Hashtable timeZoneTable = new Hashtable();
	/**
	 * Holds one String monitor per service name, created in getReadWriteSyncObj, so that writes to
	 * the same file are serialized while different services write in parallel.
	 */
	private static Hashtable readWriteSyncObjTable = new Hashtable();
	/**
	 * Overwritten with the configured limit on each write in rumDataReceiverUtil and
	 * errorDataToFile, just before it is compared with the line count.
	 */
	private static int maxAllowedLinesPerSite = 0; 
	/**
	 * Data directory WEB-INF/rum/data under webAppDir; it stays null if init fails before
	 * assigning it, and then invokeCleanUpTheUnusedFilesAndInitializeLineCountMethods skips all
	 * its work.
	 */
	public static File dir = null;
	/**
	 * Time of the last cleanup run; starting at zero makes the first handled beacon trigger a
	 * cleanup, because the elapsed hours are then far above any interval.
	 */
	private static long prvFilesCleanUpTimeInMilliSec = 0;
	/**
	 * Flips from "No" to "Yes" on the first handled beacon, so initializeLineCount runs only once
	 * per class load.
	 */
	private static String isFileLinesCountInitialized = "No";
	
	
	/**
	 * Counts beacons rejected during parsing or validation, across all services; exposed through
	 * getRdrGeneralFailedBeacons.
	 */
	private static LongAdder rdrGeneralFailedBeacons = new LongAdder();
	/**
	 * Beacons whose service name fails isInvalidBeaconData in parseResourceSupportData.
	 */
	private static LongAdder invalidBeaconCount = new LongAdder();
	/**
	 * Number of httptest probes answered by doGet since the last getHttpTestCount call, which
	 * swaps in a fresh adder.
	 */
	private static LongAdder httpTestCount = new LongAdder();
	
	/**
	 * Per-service count of beacons discarded after isInvalidMeasurementData returned true, raised
	 * by one per beacon through merge.
	 */
	public static ConcurrentHashMap invalidMSMTBeaconMap = new ConcurrentHashMap();
	/**
	 * Per-service count of beacons dropped by the URL filter in isBeaconDataToBeIgnored.
	 */
	public static ConcurrentHashMap filteredURLCountMap = new ConcurrentHashMap();
	public static ConcurrentHashMap rawBeaconFailureCountMap = new ConcurrentHashMap();
	/**
	 * Per-service count of beacons handed to the aggregation thread pool.
	 */
	public static ConcurrentHashMap rawBeaconReceived = new ConcurrentHashMap();
	/**
	 * Parser objects shared by every request on this servlet instance; each parser created from
	 * jsonFactory gets objMapper as its codec so that readValueAsTree can build a JsonNode.
	 */
	ObjectMapper objMapper = new ObjectMapper();
	JsonFactory jsonFactory = new JsonFactory();
	/**
	 * Separators used when isInvalidMeasurementData rebuilds the "prm" value, keeping it in the
	 * same name:value, form that checkPageLoadTime and rumDataReceiverUtil split on.
	 */
	String JsonCommaSeparator = ",";
	String JsonEqualsSeparator = ":";

	/**
	 * Delimiters of a written record: uuidSeperator follows the record id, equalsSeperator joins
	 * each key to its value, commaSeperator ends each pair, and serviceSeperator closes the
	 * record.
	 */
	String commaSeperator = "~$~";
	String equalsSeperator = "#$#";
	String uuidSeperator = "$#$";
	String serviceSeperator = "~!~";

	/**
	 * Maps lower-case timing codes and lower-case full names to the canonical measure name written
	 * to the data file; getTimingAbbrv lower-cases its input first, so keys here must stay lower
	 * case.
	 */
	private static final Hashtable timingAbbrvMapping = new Hashtable(); 
	
    

	static {
		
		// Most timings have both a short code and a lower-case full name that give the same
		// canonical name; the last four entries accept only the short code, so a beacon sending
		// "sslhandshaketime" has that token dropped as unknown.
		timingAbbrvMapping.put("fbt", "FirstbyteTime");
		timingAbbrvMapping.put("firstbytetime", "FirstbyteTime");

		timingAbbrvMapping.put("plt", "PageLoadTime");
		timingAbbrvMapping.put("pageloadtime", "PageLoadTime");

		timingAbbrvMapping.put("sct", "ServerConnectionTime");
		timingAbbrvMapping.put("serverconnectiontime", "ServerConnectionTime");

		timingAbbrvMapping.put("rat", "ResponseAvailableTime");
		timingAbbrvMapping.put("responseavailabletime", "ResponseAvailableTime");

		timingAbbrvMapping.put("fet", "FrontEndTime");
		timingAbbrvMapping.put("frontendtime", "FrontEndTime");

		timingAbbrvMapping.put("drt", "DocumentReadyTime");
		timingAbbrvMapping.put("documentreadytime", "DocumentReadyTime");

		timingAbbrvMapping.put("ddt", "DocumentDownloadTime");
		timingAbbrvMapping.put("documentdownloadtime", "DocumentDownloadTime");

		timingAbbrvMapping.put("dpt", "DocumentProcessingTime");
		timingAbbrvMapping.put("documentprocessingtime", "DocumentProcessingTime");

		timingAbbrvMapping.put("prt", "PageRenderTime");
		timingAbbrvMapping.put("pagerendertime", "PageRenderTime");

		timingAbbrvMapping.put("dlt", "DNSLookupTime");
		timingAbbrvMapping.put("dnslookuptime", "DNSLookupTime");

		timingAbbrvMapping.put("tct", "TCPConnectTime");
		timingAbbrvMapping.put("tcpconnecttime", "TCPConnectTime");

		timingAbbrvMapping.put("ssl", "SSLHandshakeTime");

		timingAbbrvMapping.put("appc", "AppCacheTime");

		timingAbbrvMapping.put("rdir", "RedirectionTime");

		timingAbbrvMapping.put("bwait", "BrowserWaitTime");
		
	
	}

	/**
	 * Resolves the base directory, loads properties, loads the local geo map and prepares the data
	 * directory; failures in the geo map or directory step are logged and do not stop the servlet
	 * from starting.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		logger.info("Initializing RumDataReceiver Servlet !!!");

		webAppDir = LogbackUtils.EG_LOG_HOME;
		// When EG_LOG_HOME is empty the web application's real path is used instead, with a
		// trailing separator removed so later concatenation with File.separator yields one
		// separator; the result is written back so other readers of EG_LOG_HOME get the same base.
		if (webAppDir == null || webAppDir.length() <= 0) {
			logger.info("EG_LOG_HOME not set and reading form servlet Context...");
			webAppDir = this.getServletContext().getRealPath(File.separator);
			if (webAppDir != null && webAppDir.endsWith(File.separator)) {
				webAppDir = webAppDir.substring(0, webAppDir.lastIndexOf(File.separator));
			}

			LogbackUtils.EG_LOG_HOME = webAppDir;
		}

		// Must run after EG_LOG_HOME is settled, because properties are loaded from that base
		// directory.
		RumPropsManager.initProps(LogbackUtils.EG_LOG_HOME);

		// Geo Location
		try {

			// Operator precedence applies replace only to the literal file name, not to the whole
			// path, so the separators built from File.separator are left as they are.
			String locGeoMap = webAppDir + File.separator + "WEB-INF" + File.separator + "lib" + File.separator + "geolocation-local-map.xml".replace("\\", File.separator);

			IPAddressRangeSet.getMasterInstance().refresh(locGeoMap);
		} catch (Exception e) {
			logger.error("Error in local Geo map configuration : " + e.getMessage());
			logger.trace("Error in local Geo map configuration", e);

		}

		try {

			// Only the rum directory is created here, one level deep by mkdir; dir is then pointed
			// at its data subdirectory, which the write methods create on demand before writing.
			dir = new File(webAppDir + File.separator + "WEB-INF" + File.separator + "rum".replace("\\", File.separator));
			if (!dir.exists())
				dir.mkdir();

			dir = new File(dir + File.separator + "data");
		} catch (Exception e) {
			logger.error("Exception occured while creating data directory  : " + e.getMessage());
			logger.trace("Exception occured while creating data directory ", e);
		}

		

	}

	/**
	 * A request with an httptest parameter is answered with "ok" as a liveness probe and is not
	 * treated as a beacon. Other GET requests are split by isOnlyNavigationSupport: a query not
	 * starting with "q={" is read as plain parameters, while a "q={" query or no query at all goes
	 * to doPost.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (request.getParameter("httptest") != null) {
			response.getWriter().println("ok");
			httpTestCount.increment();
		} else {
			long startTimeInMills = System.currentTimeMillis();
			response.setContentType("image/gif");
			logger.debug("doGet is Not allowed !! redirecting to doPost");

			// Cleanup and line-count loading run before parsing here just as in doPost, so the
			// first beacon on either path sees the counts read from disk.
			if (isOnlyNavigationSupport(request.getQueryString())) {
				invokeCleanUpTheUnusedFilesAndInitializeLineCountMethods();
				RDRMetricBean beanObj = parseNavigationSupportData(request, response);
				// The bean is null when the service name is missing or shorter than two
				// characters, and then no timing is recorded.
				if (beanObj != null) {
					beanObj.setReqStartTime(startTimeInMills);
					beanObj.setReqEndTime();
				}
			} else {
				doPost(request, response);
			}

			

		}

	}

	/**
	 * Runs the periodic cleanup and the one-time line-count load, then handles the JSON beacon; a
	 * non-null bean is stamped with the start time taken before that work and the end time after
	 * it.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		long startTimeInMills = System.currentTimeMillis();
		invokeCleanUpTheUnusedFilesAndInitializeLineCountMethods();
		RDRMetricBean beanObj = parseResourceSupportData(request, response);
		if (beanObj != null) {
			beanObj.setReqStartTime(startTimeInMills);
			beanObj.setReqEndTime();
		}

	}

	/**
	 * Handles one JSON beacon and returns the service's metric bean, or null for an empty body,
	 * unparsable JSON, an invalid or blocked service, or an error beacon. Each early exit raises
	 * its own counter on a bean or in a static counter before returning, so later steps run only
	 * for beacons that passed every earlier one.
	 */
	private RDRMetricBean parseResourceSupportData(HttpServletRequest request, HttpServletResponse response) {
		// The wildcard CORS header lets pages on any origin send beacons; containsHeader keeps it
		// from being added twice.
		if (!response.containsHeader("Access-Control-Allow-Origin")) {

			response.addHeader("Access-Control-Allow-Origin", "*");
		}

		RumMetricData rumMetricData = new RumMetricData();
		// Placeholder used so that failures before "srn" is read can still be counted on a bean;
		// its 21 characters fall below the minimum in isInvalidBeaconData, so a beacon without
		// "srn" is rejected there.
		String serviceName = "eG-default-dummy-site";//will be removed while resetting the service name
		String sessionId = null;
		String browserDetails = null;
		String params = null;
		String url = null;
		String ajaxUrl = null;
		String ajaxMeasures = null;
		String iFrame = null;// to know pageType
		String isAjax = null;// to know pageType
		String isFetch = null;// to know pageType
		String errorCount = null;
		String error = null;
		String os = null;
		String device = null;
		String userAgent = null;
		String referrer = null;
		String nrt = null;

		String isNav = null;
		String isRsrc = null;
		String rumParentGuid = null;
		String rumBaseGuid = null;
		String rumGuid = null;
		String btmGuid = null;
		String btmNodeOrder = null;
		String btmExecTime = null;

		String networkDownlink = null;
		String networkEffectiveType = null;
		String networkRtt = null;
		String pageName = null;
		String meta = null;
		String status = null;
		String isVirtualPage = null;// to know pageType

		JsonParser jsonParser = null;
		JsonNode jsonNode = null;
		String ipFromRequest = null;
		String gatewayIp = null;

		RDRMetricBean rdrBeanObj = null;
		String beaconData = null;

		try {
			response.setContentType("image/gif");

			String contentType = request.getContentType();

			// A text/plain body is read whole through getBody; otherwise the beacon is taken from
			// the "q" parameter, as with a GET whose query starts with "q={".
			if (contentType != null && contentType.indexOf("text/plain") > -1) {
				logger.debug("Received the beaconparams using getBody method");
				beaconData = Utility.getUtilityInstance().getBody(request);
			} else {
				logger.debug("Received the beaconparams using getParameter method");
				beaconData = request.getParameter("q");

			}
			logger.debug("Received BeaconParam String : " + beaconData);

			// Creating JSON parser
			try {

				// An empty or missing beacon counts as a request and a failed request on the
				// placeholder bean, plus a general failure, and ends handling.
				if (beaconData != null && beaconData.length() > 0) {
					jsonParser = jsonFactory.createParser(beaconData);
					jsonParser.setCodec(objMapper);
				} else {
					logger.warn("beacon params are null : " + beaconData);
					rdrBeanObj = getRDRMetricBeanObject(serviceName,true);
					rdrBeanObj.addReqsFailedDueToBeaconParam();
					rdrGeneralFailedBeacons.increment();
					return null;
				}
			} catch (Exception e) {
				rdrBeanObj = getRDRMetricBeanObject(serviceName,true);
				rdrBeanObj.addReqsFailedDueToBeaconParam();
				rdrGeneralFailedBeacons.increment();
				logger.error("Error while parsing the beacon params : " + beaconData+"\n", e);
			}

			// Making JSON tree
			try {

				// readValueAsTree reads one JSON value; malformed JSON throws here and is counted
				// as a parser failure before returning null.
				if (jsonParser != null) {
					jsonNode = jsonParser.readValueAsTree();
				} else {
					logger.warn("json parse is null : " + jsonParser);
					rdrBeanObj = getRDRMetricBeanObject(serviceName,true);
					rdrBeanObj.addReqsFailedDueToJsonParser();
					rdrGeneralFailedBeacons.increment();
					return null;
				}
			} catch (Exception e) {
				rdrBeanObj = getRDRMetricBeanObject(serviceName,true);
				rdrBeanObj.addReqsFailedDueToJsonParser();
				rdrGeneralFailedBeacons.increment();
				logger.error("Error while creating the jsonNode : " + beaconData+"\n", e);
				return null;
			}

			// Reading serviceName
			if (jsonNode != null) {
				// Only a present "srn" replaces the placeholder; without it the placeholder name
				// goes on to isInvalidBeaconData.
				if (jsonNode.has("srn")) {
					serviceName = jsonNode.get("srn").asText();
				}
			} else {
				logger.warn("jsonNode is null : " + jsonNode);
				rdrBeanObj = getRDRMetricBeanObject(serviceName,true);
				rdrBeanObj.addReqsFailedDueToJsonNode();
				rdrGeneralFailedBeacons.increment();
				return null;
			}

			// if the beacon data is invalid
			if (isInvalidBeaconData(serviceName)) {
				// Invalid service names never reach a per-service bean; only the two static
				// counters record them.
				invalidBeaconCount.increment();
				rdrGeneralFailedBeacons.increment();
				return null;
			}
			
			//if serviceName is present in BlockedSiteList then ignore the beacon since site is permanently blocked
			
			ArrayList blockedSiteList = RumPropsManager.getBlockedSiteList();
			// A service on the blocked list is dropped before any bean is fetched, so it leaves no
			// trace in the counters.
			if(blockedSiteList!=null && blockedSiteList.contains(serviceName)) {
				return null;
			}

			
			
			// Here we get the metric bean for the serviceName.
			rdrBeanObj = getRDRMetricBeanObject(serviceName);
			
			//ignore if pltime is more than 5 mins
			
			if(checkPageLoadTime(jsonNode))
			{
				// From here rdrBeanObj is the service's bean, with its request count already
				// raised by getRDRMetricBeanObject. checkPageLoadTime returned true, meaning the
				// first "plt" value it found is above 300000, so the beacon is counted as ignored
				// and returned without further work.
				logger.trace("PageLoadTime for serviceName {} is higher than 300000, hence ignoring the beacon",serviceName);
				if(rdrBeanObj!=null) {
					rdrBeanObj.addIgnoredReqs();
					rdrBeanObj.addReqsIgnoredOnHighPlt();
				}
				return rdrBeanObj;
			}
			
			// ignore , if we dont want to accept VP or IF or ajaxUrl beacons		
			if(isBeaconToBeIgnoredOnPageType(jsonNode)) {
				// Page-type filtering runs before URL filtering, so a beacon dropped here is never
				// counted in filteredURLCountMap.
				if(rdrBeanObj!=null) {
					rdrBeanObj.addIgnoredReqs();
					rdrBeanObj.addPageTypeReqsIgnored();
					}
				return rdrBeanObj;
				}	
			
			//adding Filter Url Check
			
			if(isBeaconDataToBeIgnored(jsonNode,serviceName)) {
				// A match has already raised filteredURLCountMap inside isBeaconDataToBeIgnored;
				// here it is counted as ignored on the bean.
				if(rdrBeanObj!=null) {
				rdrBeanObj.addIgnoredReqs();
				rdrBeanObj.addFilterURLReqsIgnored();
				}
				return rdrBeanObj;
			}
			// If invalid measurement data found
			if (isInvalidMeasurementData(jsonNode)) {
				// put in map
				invalidMSMTBeaconMap.merge(serviceName, 1L, (count, one) -> (Long) count + 1);
				// Reached only when "prm" holds an integer drt or dpt below zero; the beacon is
				// counted per service and marked as discarded on the bean.
				rdrGeneralFailedBeacons.increment();
				if (rdrBeanObj != null) {

					rdrBeanObj.addDiscardedReqs();
				}
				return rdrBeanObj;
			}
			// getting IP and GatewayIp
			logger.trace("IP from incoming request " + request.getRemoteAddr());

			// getIpFromRequest may find a client address other than the socket peer; when it does,
			// the peer is kept as the gateway, otherwise the peer is the client and the gateway is
			// written as "-".
			ipFromRequest = Utility.getUtilityInstance().getIpFromRequest(request);

			logger.trace("IP From getIpFromRequest method is {} ", ipFromRequest);

			if (ipFromRequest == null) {
				ipFromRequest = request.getRemoteAddr();
				gatewayIp = "-";
			} else {
				gatewayIp = request.getRemoteAddr();
			}

			// Any failure while reading the service config, such as there being no config for the
			// service, leaves aggregation off, so the beacon takes the file path.
			boolean aggrEnabled = false;
			try {
				// if aggrColl
				String aggrCollStr = RumPropsManager.getServiceConfig(serviceName).getAggrColl();
				aggrEnabled = Boolean.parseBoolean(aggrCollStr);
			} catch (Exception e) {
				aggrEnabled = false;
			}

			// The tree itself is extended with the resolved ip and gatewayIp, so the
			// BeaconProcessorRunnable gets them without the request. After submitting, the beacon
			// is counted in rawBeaconReceived and the time it was received is recorded, and no
			// line is written to the data file.
			if (aggrEnabled) {
				((ObjectNode) jsonNode).put("ip", ipFromRequest);
				((ObjectNode) jsonNode).put("gatewayIp", gatewayIp);
				logger.trace("Final IP is being used : {}", ipFromRequest);
				BeaconProcessorRunnable bpr = new BeaconProcessorRunnable(jsonNode);
				BeaconProcessorExecutorPool.getExecutor().submit(bpr);
				logger.trace("BeaconProcessorRunnable submitted to the Thread Pool Executor {}", serviceName);
				rawBeaconReceived.merge(serviceName, 1L, (count, one) -> (Long) count + 1);

				RumMetricHandler.getInstance().updateLastRDRBeaconReceivedDetailsMap(serviceName,
						System.currentTimeMillis());
				// The raw counter update depends on the logger level and runs only while info
				// logging is enabled.
				if (logger.isInfoEnabled()) {
					RawBeaconCounter.getInstance().updateRawCounter(serviceName);
				}
				return rdrBeanObj;
			}

			// Cleared so that the value is read from "srn" again below; in the error-beacon branch
			// errorBeaconHandler reads it itself.
			serviceName = null;

			// unwrapping jsonNode values
			
			if (jsonNode.has("iserr")) {
				
				// Error beacons are written as their own record by errorDataToFile and return
				// null, so no request timing is stamped on a bean for them.
				errorBeaconHandler(jsonNode);
				return null;
			}

			
			// Each field is copied only when its key exists and stays null otherwise;
			// rumDataReceiverUtil leaves several null fields out of the record, but writes fields
			// such as sessionId or os as the text "null".
			if (jsonNode.has("am")) 
				ajaxMeasures = jsonNode.get("am").asText();
			
			if (jsonNode.has("sid")) 
				 sessionId = jsonNode.get("sid").asText();
			
			if (jsonNode.has("bdt")) 
				 browserDetails = jsonNode.get("bdt").asText();
			
			if (jsonNode.has("prm")) 
				 params = jsonNode.get("prm").asText();
			
			if (jsonNode.has("url")) 
				 url = jsonNode.get("url").asText();
			
			if (jsonNode.has("aju")) 
				 ajaxUrl = jsonNode.get("aju").asText();
			
			if (jsonNode.has("ifr")) 
				 iFrame = jsonNode.get("ifr").asText();
			
			if (jsonNode.has("isaj")) 
				isAjax = jsonNode.get("isaj").asText();
			
			if (jsonNode.has("isfetch")) 
				isFetch = jsonNode.get("isfetch").asText();
			
			if (jsonNode.has("erc")) 
				 errorCount = jsonNode.get("erc").asText();
			
			if (jsonNode.has("err")) 
				 error = jsonNode.get("err").asText();
			
			if (jsonNode.has("srn")) 
				 serviceName = jsonNode.get("srn").asText();
			
			if (jsonNode.has("osd")) 
				 os = jsonNode.get("osd").asText();
			
			if (jsonNode.has("dvdt")) 
				 device = jsonNode.get("dvdt").asText();
			
			if (jsonNode.has("agt")) 
				 userAgent = jsonNode.get("agt").asText();
			
			if (jsonNode.has("ref")) 
				 referrer = jsonNode.get("ref").asText();
			
			// toString gives the JSON text of the node, so an object or array under "rt" is kept
			// as JSON, where asText would give an empty string for it.
			if (jsonNode.has("rt")) 
				 nrt = jsonNode.get("rt").toString();
			
			if (jsonNode.has("isNav")) 
				 isNav = jsonNode.get("isNav").asText();
			
			if (jsonNode.has("isRsrc")) 
				 isRsrc = jsonNode.get("isRsrc").asText();
			
			if (jsonNode.has("rgd")) 
				 rumGuid = jsonNode.get("rgd").asText();
			
			if (jsonNode.has("rpgd")) 
				 rumParentGuid = jsonNode.get("rpgd").asText();
			
			if (jsonNode.has("rbgd")) 
				 rumBaseGuid = jsonNode.get("rbgd").asText();
			
			if (jsonNode.has("btgd")) 
				 btmGuid = jsonNode.get("btgd").asText();
			
			if (jsonNode.has("btno")) 
				 btmNodeOrder = jsonNode.get("btno").asText();
			
			if (jsonNode.has("btet")) 
				 btmExecTime = jsonNode.get("btet").asText();
			
			if (jsonNode.has("nwDownlink")) 
				 networkDownlink = jsonNode.get("nwDownlink").asText();
			
			if (jsonNode.has("nwEffectiveType")) 
				 networkEffectiveType = jsonNode.get("nwEffectiveType").asText();
			
			if (jsonNode.has("nwRTT")) 
				 networkRtt = jsonNode.get("nwRTT").asText();
			
			if (jsonNode.has("pgnm")) 
				 pageName = jsonNode.get("pgnm").asText();
			
			if (jsonNode.has("meta")) 
				 meta = jsonNode.get("meta").asText();
			
			if (jsonNode.has("status")) 
				 status = jsonNode.get("status").asText();
			
			if (jsonNode.has("vpg")) 
				 isVirtualPage = jsonNode.get("vpg").asText();

			rdrBeanObj = RumMetricHandler.getInstance().getRDRMetricBean(serviceName); // its request is counted already
			rumMetricData.setAjaxMeasures(ajaxMeasures);
			rumMetricData.setSessionId(sessionId);
			rumMetricData.setBrowserDetails(browserDetails);
			rumMetricData.setParams(params);
			rumMetricData.setUrl(url);
			rumMetricData.setAjaxUrl(ajaxUrl);
			rumMetricData.setiFrame(iFrame);
			rumMetricData.setFromAjax(isAjax);
			rumMetricData.setFromFetch(isFetch);
			rumMetricData.setErrorCount(errorCount);
			rumMetricData.setError(error);
			rumMetricData.setServiceName(serviceName);
			rumMetricData.setOs(os);
			rumMetricData.setDevice(device);
			rumMetricData.setUserAgent(userAgent);
			rumMetricData.setReferrer(referrer);
			rumMetricData.setIp(ipFromRequest);
			rumMetricData.setGatewayIp(gatewayIp);
			rumMetricData.setNrt(nrt);
			rumMetricData.setIsNavigationSupport(isNav);
			rumMetricData.setIsResourceSupport(isRsrc);
			rumMetricData.setRumGUID(rumGuid);
			rumMetricData.setRumParentGUID(rumParentGuid);
			rumMetricData.setRumBaseGUID(rumBaseGuid);
			rumMetricData.setBtmGuid(btmGuid);
			rumMetricData.setBtmNodeOrder(btmNodeOrder);
			rumMetricData.setBtmExecTime(btmExecTime);
			rumMetricData.setNetworkDownlink(networkDownlink);
			rumMetricData.setNetworkEffectiveType(networkEffectiveType);
			rumMetricData.setNetworkRTT(networkRtt);
			rumMetricData.setPageName(pageName);
			rumMetricData.setStatus(status);
			rumMetricData.setMeta(meta);
			rumMetricData.setIsVirtualPage(isVirtualPage);

			// rumDataReceiverUtil repeats a URL filter check and the service-name check, then
			// writes the record; it may also mark the bean as ignored, discarded or failed.
			rumDataReceiverUtil(rumMetricData, rdrBeanObj);

		} catch (Exception e) {
			logger.error("Exception in parseResourceSupportData method for ServiceName : {}[", serviceName, "]",
					e.getStackTrace());
			logger.trace("Exception in parseResourceSupportData method for ServiceName : {} [", serviceName, "]", e);

		}

		// An exception anywhere above is logged, and whatever bean was already fetched is still
		// returned, so the caller can stamp timing on it.
		return rdrBeanObj;
	}

	/*
	 * Returns whether the beacon received for the page type is to be ignored or not
	 * @return boolean ; if true is returned handling of beacon is not done			 
	 */
	private boolean isBeaconToBeIgnoredOnPageType(JsonNode jsonNode) {
	// ignore , if we dont want to accept VP or IF or ajaxUrl beacons		
		boolean res = false;
		// Only the first of "vpg", "ifr" and "isaj" that is present decides the result, and only
		// its presence counts, not its value. For example, a beacon with both "vpg" and "isaj"
		// while only Ajax is disabled is kept, because the "vpg" branch is taken and virtual pages
		// are enabled.
		if(jsonNode.has("vpg")) {
			if(RumPropsManager.getDisableVirtualPage()) {
				res = true;
			}
		}
		else if(jsonNode.has("ifr")) {
			if(RumPropsManager.getDisableIframe()) {
				res = true;
			}

		}
		else if(jsonNode.has("isaj")) {
			if(RumPropsManager.getDisableAjax()) {
				res = true;
			}

		}
		
		return res;
	}

	/**
	 * Picks the URL to filter on: "url" when present, else "aju" when "isaj" is "true", else "-";
	 * a beacon with an "isaj" other than "true" and no "url" is matched against the empty string.
	 * Patterns come from the service config as one string split on "#~#", and "None" in any case,
	 * a blank string or a failed config lookup disables filtering.
	 */
	private boolean isBeaconDataToBeIgnored(JsonNode jsonNode, String serviceName) {
	
		ArrayList<String> filterURLPatternsList =null;
		String url = "";
		if (jsonNode.has("url")) {
			url = jsonNode.get("url").asText();
			if(url==null)
				url = "-";
		} else if (jsonNode.has("isaj")) {
			String isAjax = jsonNode.get("isaj").asText();
			if (isAjax != null && isAjax.equalsIgnoreCase("true")) {
				if (jsonNode.has("aju")) {
					url = jsonNode.get("aju").asText();
				} 
			}
		} else {
				url = "-";
		}
		
		String filterPatternStr;
		try {
			
			filterPatternStr = RumPropsManager.getServiceConfig(serviceName).getFilterURLPattern();
		
		}catch(Exception e) {
			logger.trace("Error while getting filter Url Patterns, hence using default values for Filter Url Patterns ");
			filterPatternStr = "None";
					}
		
	
		if(!filterPatternStr.equalsIgnoreCase("None")&& filterPatternStr.trim().length()>0) {
			filterURLPatternsList = (ArrayList<String>) RumMeasureData.egTokenizer(filterPatternStr, "#~#");
			
			// The first matching pattern ends the loop. For example, with patterns
			// "/health#~#*.png" the url "/img/logo.png" fails the first, which has no wildcard and
			// is compared ignoring case, and matches the second.
			for (String filterUrlPatternStr : filterURLPatternsList) {
				
				if(patternMatch(url, filterUrlPatternStr, serviceName)) {
					logger.trace("filterUrlPatterns are matching so we are ignoring this rquest : {} ",serviceName + " : " +url+"  : "+ filterUrlPatternStr);
					if(!filteredURLCountMap.isEmpty() && filteredURLCountMap.containsKey(serviceName)) {
						long count = (Long) filteredURLCountMap.get(serviceName);
						filteredURLCountMap.put(serviceName, ++count);
					}else {
						filteredURLCountMap.put(serviceName, 1L);
					}
					return true;
				}
			}
			
		}
		return false;
	}

	/**
	 * Scans "prm" as comma-separated name:value tokens, or "am" as name=value tokens only when
	 * "prm" is absent, and looks only at the first "plt" token found. Example:
	 * "fbt:120,plt:310000" gives true because 310000 > 300000, while "plt:2000,plt:400000" gives
	 * false because the first plt decides. A non-numeric plt value throws NumberFormatException,
	 * which the caller's outer catch logs.
	 */
	private boolean checkPageLoadTime(JsonNode jsonNode) {
	
		if (jsonNode.has("prm")) {
			String prm = jsonNode.get("prm").asText();
			if (prm != null) {
				StringTokenizer st = new StringTokenizer(prm, ",");
				while (st.hasMoreElements()) {
					
					String token = (String) st.nextElement();
					int colonIndex = token.indexOf(":");
					if (colonIndex < 0) {
						continue;
					}
					String key = token.substring(0, colonIndex);
					String paramValue = token.substring(colonIndex + 1);
					if(key.equals("plt") ) {
						if(Long.parseLong(paramValue)> 300000) {
							return true;
						}
						else {
							return false;
						}	
					}
				} //endofwhile
				return false;
			} //endofprm
		}
		else if (jsonNode.has("am")) {
			String am = jsonNode.get("am").asText();
			if (am != null) {
				StringTokenizer st = new StringTokenizer(am, ",");
				while (st.hasMoreElements()) {
					
					String token = (String) st.nextElement();
					int colonIndex = token.indexOf("=");
					if (colonIndex < 0) {
						continue;
					}
					String key = token.substring(0, colonIndex);
					String paramValue = token.substring(colonIndex + 1);
					if(key.equals("plt") ) {
						if(Long.parseLong(paramValue)> 300000) {
							return true;
						}
						else {
							return false;
						}	
					}
				} //endofwhile
			} //endofam
		}	
		return false;
	}

	/**
	 * Accepts only names of 38 to 60 characters; for example, the 21-character placeholder from
	 * parseResourceSupportData fails, and so would a bare 36-character UUID.
	 */
	private boolean isInvalidBeaconData(String serviceName) {
		
		// the service name is used as a file name, so path separators are rejected
		if (serviceName == null || serviceName.length()<=37 || serviceName.length()>60
				|| serviceName.indexOf('/') > -1 || serviceName.indexOf('\\') > -1) {
			// log wrong data
			logger.warn("Service name is null or empty, exiting from further processing" + serviceName);
			// Both callers count or ignore the beacon themselves; this method only logs and
			// reports.
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when "prm" has an integer drt or dpt below zero. Otherwise it rebuilds
	 * "prm" from its name:value tokens, leaving out tokens without a colon, and writes the result
	 * back into the tree with zero entries added for missing timings. A drt or dpt that is not an
	 * integer is logged and kept as it is.
	 */
	private boolean isInvalidMeasurementData(JsonNode jsonNode) {

		String paramValue = "";

		if (jsonNode.has("prm")) {

			// iterate through the params String and check if drt=-ve value(measurementName
			// with negative value)
			paramValue = jsonNode.get("prm").asText();

		}

		StringBuffer measuresSBuffer = new StringBuffer();

		if (paramValue != null) {

			StringTokenizer st = new StringTokenizer(paramValue, ",");
			while (st.hasMoreElements()) {

				String token = (String) st.nextElement();
				if (token.indexOf(":") > -1) {
					String measurementName = token.substring(0, token.indexOf(":"));
					if (measurementName == null) {
						continue;
					}

					String measurementValue = token.substring(token.indexOf(":") + 1);

					try {
						if (measurementName.equals("drt")
								|| measurementName.equals("dpt")) {
							int value = Integer.parseInt(measurementValue);
							if (value < 0) {
								logger.trace(
										"Found negative values for DocumentReadyTime || DocumentProcessingTime" + measurementValue);
								logger.trace("Empty response returned from Rum Collector");
								return true;
							}
						}
					} catch (Exception e) {
						logger.trace("Exception while parsing paramValue : " + measurementValue, e);
					}
					measuresSBuffer.append(measurementName + JsonEqualsSeparator + measurementValue + JsonCommaSeparator);
				}
			}

			// The presence of sct is checked before any zeros are appended, and every check uses
			// indexOf on the whole buffer, so any name that merely contains "sct" counts. Example:
			// "plt:900,sct:10" becomes "plt:900,sct:10,fbt:0,prt:0,", while an absent "prm" is
			// scanned as an empty string and ends as "fbt:0,prt:0,sct:0,rat:0,ddt:0,dpt:0,".
			int temp1 = measuresSBuffer.indexOf("sct");

			if (measuresSBuffer.indexOf("fbt") == -1) {
				measuresSBuffer.append("fbt"+JsonEqualsSeparator+"0"+JsonCommaSeparator);
			}
			if (measuresSBuffer.indexOf("prt") == -1) {
				measuresSBuffer.append("prt"+JsonEqualsSeparator+"0"+JsonCommaSeparator);
			}
			if (temp1 == -1) {
				
				measuresSBuffer.append("sct"+JsonEqualsSeparator+"0"+JsonCommaSeparator);
				measuresSBuffer.append("rat"+JsonEqualsSeparator+"0"+JsonCommaSeparator);
				measuresSBuffer.append("ddt"+JsonEqualsSeparator+"0"+JsonCommaSeparator);
				measuresSBuffer.append("dpt"+JsonEqualsSeparator+"0"+JsonCommaSeparator);

			}

			((ObjectNode) jsonNode).remove("prm");
			((ObjectNode) jsonNode).put("prm", measuresSBuffer.toString()); // got prm value
		}

		return false;
	}

	/**
	 * Handles a beacon sent as plain GET parameters and returns the service's bean, or null when
	 * the name is missing or too short for getRDRMetricBeanObject. Unlike the JSON path, it runs
	 * no block-list, page-load, page-type or measurement checks; rumDataReceiverUtil applies its
	 * own filter and service-name checks.
	 */
	private RDRMetricBean parseNavigationSupportData(HttpServletRequest request, HttpServletResponse response) {
		// Getting values from the request
		response.addHeader("Access-Control-Allow-Origin", "*");
		String serviceName = "eG-default-dummy-site";
		String sessionId = null;
		String browserDetails = null;
		String params = null;
		String url = null;
		String ajaxUrl = null;
		String ajaxMeasures = null;
		String iFrame = null;// to know pageType
		String isAjax = null;// to know pageType
		String isFetch = null;
		String errorCount = null;
		String error = null;
		String os = null;
		String device = null;
		String userAgent = null;
		String referrer = null;

		String isNav = null;
		String isRsrc = null;
		String rumParentGuid = null;
		String rumBaseGuid = null;
		String rumGuid = null;
		String btmGuid = null;
		String btmNodeOrder = null;
		String btmExecTime = null;

		String networkDownlink = null;
		String networkEffectiveType = null;
		String networkRtt = null;
		String pageName = null;
		String meta = null;
		String status = null;
		String isVirtualPage = null;// to know pageType

		String ipFromRequest = "";
		String gatewayIp = "";

		RDRMetricBean rdrBeanObj = null;
		RumMetricData rumMetricData = new RumMetricData(); // creating measures object

		try {
			String queryString = request.getQueryString();
			response.setContentType("image/gif");
			// Cleared so that a request without a name parameter yields no bean, rather than one
			// under the placeholder.
			serviceName = null;

			// Short parameter names are used when both "sid=" and "srn=" appear anywhere in the
			// query; otherwise the long legacy names are read, and fields that exist only in short
			// form, such as the GUIDs, the network details and "isfetch", stay null. Neither
			// branch reads resource timing, so these records carry no resourceTiming pair.
			if (queryString.indexOf("sid=") > -1 && queryString.indexOf("srn=") > -1) {
				sessionId = request.getParameter("sid");
				browserDetails = request.getParameter("bdt");
				params = request.getParameter("prm");
				url = request.getParameter("url");
				ajaxUrl = request.getParameter("aju");
				ajaxMeasures = request.getParameter("am");
				iFrame = request.getParameter("ifr");
				isAjax = request.getParameter("isaj");
				isFetch = request.getParameter("isfetch");
				errorCount = request.getParameter("erc");
				error = request.getParameter("err");
				serviceName = request.getParameter("srn");
				os = request.getParameter("osd");
				device = request.getParameter("dvdt");
				userAgent = request.getParameter("agt");
				referrer = request.getParameter("ref");

				isNav = request.getParameter("isNav");
				isRsrc = request.getParameter("isRsrc");
				rumGuid = request.getParameter("rgd");
				rumParentGuid = request.getParameter("rpgd");
				rumBaseGuid = request.getParameter("rbgd");
				btmGuid = request.getParameter("btgd");
				btmNodeOrder = request.getParameter("btno");
				btmExecTime = request.getParameter("btet");

				// networkInfo
				networkDownlink = request.getParameter("nwDownlink");
				networkEffectiveType = request.getParameter("nwEffectiveType");
				networkRtt = request.getParameter("nwRTT");

				pageName = request.getParameter("pgnm");

				meta = request.getParameter("meta");
				status = request.getParameter("status");
				isVirtualPage = request.getParameter("vpg");

			} else { // for backward compatibility
				sessionId = request.getParameter("sessId");
				browserDetails = request.getParameter("browserDetails");
				params = request.getParameter("params");
				url = request.getParameter("url");
				ajaxUrl = request.getParameter("ajaxUrl");
				ajaxMeasures = request.getParameter("AjaxMeasures");
				iFrame = request.getParameter("iFrame");// to know pageType
				isAjax = request.getParameter("isAjax");// to know pageType
				errorCount = request.getParameter("errorCount");
				error = request.getParameter("error");
				serviceName = request.getParameter("serviceName");
				os = request.getParameter("OSDetails");
				device = request.getParameter("deviceDetails");
				userAgent = request.getParameter("nAgt");
				referrer = request.getParameter("referrer");

			}
			logger.debug("ServiceName : " + serviceName);
			rdrBeanObj = getRDRMetricBeanObject(serviceName);

			logger.debug("IP from incoming request " + request.getRemoteAddr());
			// Same choice of client and gateway address as in parseResourceSupportData.
			ipFromRequest = Utility.getUtilityInstance().getIpFromRequest(request);
			logger.debug("IP From getIpFromRequest method is " + ipFromRequest);

			if (ipFromRequest == null) {
				ipFromRequest = request.getRemoteAddr();
				gatewayIp = "-";
			} else {
				gatewayIp = request.getRemoteAddr();
			}

			logger.debug("Final IP is being used " + ipFromRequest);

			rumMetricData.setAjaxMeasures(ajaxMeasures);
			rumMetricData.setSessionId(sessionId);
			rumMetricData.setBrowserDetails(browserDetails);
			rumMetricData.setParams(params);
			rumMetricData.setUrl(url);
			rumMetricData.setAjaxUrl(ajaxUrl);
			rumMetricData.setiFrame(iFrame);
			rumMetricData.setFromAjax(isAjax);
			rumMetricData.setFromFetch(isFetch);
			rumMetricData.setErrorCount(errorCount);
			rumMetricData.setError(error);
			rumMetricData.setServiceName(serviceName);
			rumMetricData.setOs(os);
			rumMetricData.setDevice(device);
			rumMetricData.setUserAgent(userAgent);
			rumMetricData.setReferrer(referrer);
			rumMetricData.setIp(ipFromRequest);
			rumMetricData.setGatewayIp(gatewayIp);
			rumMetricData.setIsNavigationSupport(isNav);
			rumMetricData.setIsResourceSupport(isRsrc);
			rumMetricData.setRumGUID(rumGuid);
			rumMetricData.setRumParentGUID(rumParentGuid);
			rumMetricData.setRumBaseGUID(rumBaseGuid);
			rumMetricData.setBtmGuid(btmGuid);
			rumMetricData.setBtmNodeOrder(btmNodeOrder);
			rumMetricData.setBtmExecTime(btmExecTime);
			rumMetricData.setNetworkDownlink(networkDownlink);
			rumMetricData.setNetworkEffectiveType(networkEffectiveType);
			rumMetricData.setNetworkRTT(networkRtt);
			rumMetricData.setPageName(pageName);
			rumMetricData.setStatus(status);
			rumMetricData.setMeta(meta);
			rumMetricData.setIsVirtualPage(isVirtualPage);

			rumDataReceiverUtil(rumMetricData, rdrBeanObj);
		} catch (Exception e) {
			logger.error("Exception in parseNavigationSupportData method for ServiceName :[" + serviceName + "]" + e.getMessage());
			logger.trace("Exception in parseNavigationSupportData method for ServiceName :[" + serviceName + "]", e);
		}
		

		return rdrBeanObj;
	}

	/**
	 * Reads timeStr as a wall-clock time in fromTz, or in the JVM default zone when fromTz is
	 * null, and formats the same instant in toTz with the same pattern. For example, 10:00:00 with
	 * a UTC default becomes 15:30:00 for Asia/Kolkata. An unparsable timeStr makes parse return
	 * null and format throw, which is logged and yields null; an unknown toTz id falls back to
	 * GMT, as TimeZone.getTimeZone does.
	 */
	private String convertTimeZone(String timeStr, String timeFormat, String fromTz, String toTz) {
		String str = null;
		try {
			if (fromTz == null)
				fromTz = TimeZone.getDefault().getID();
		
			SimpleDateFormat inputParser = new SimpleDateFormat(timeFormat);
			inputParser.setTimeZone(TimeZone.getTimeZone(fromTz));

			Date inputDate = inputParser.parse(timeStr, new ParsePosition(0));
		
			SimpleDateFormat outputParser = new SimpleDateFormat(timeFormat);
			outputParser.setTimeZone(TimeZone.getTimeZone(toTz));

			str = outputParser.format(inputDate);
			
		} catch (Exception e) {
			logger.error("Exception occered while converting timezone : " + e.getMessage());
			logger.trace("Exception occered while converting timezone : ", e);
		}
		return str;
	}

	/**
	 * Counts the newline bytes in each regular file of the data directory and stores the count
	 * under the file name, which is the service name the write methods use as key. A file whose
	 * last line lacks a trailing newline is counted one short, and a read error keeps the count
	 * reached so far. A missing directory makes listFiles return null, and then nothing is loaded.
	 */
	private void initializeLineCount(File dir) {
		try {

			File[] files = dir.listFiles();

			if (files == null) {
				return;
			}

			for (int j = 0; j < files.length; j++) {
				if (files[j].isFile()) {
					InputStream is = new BufferedInputStream(new FileInputStream(files[j]));
					try {
						byte[] c = new byte[1024];
						long count = 0;
						int readChars = 0;
						try {
							while ((readChars = is.read(c)) != -1) {
								
								for (int i = 0; i < readChars; ++i) {
									if (c[i] == '\n') {
										++count;
									}
								}
							}
						} catch (IOException e) {
							
							logger.error("Exception in initializeLineCount : " + e.getMessage());
							logger.trace("Exception in initializeLineCount : ", e);
						}
						lineCountPerSite.put(files[j].getName(), Long.valueOf(count));
						logger.info("Initial line count for '" + files[j].getName() + ":" + count);
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							logger.error("Exception1 in initializeLineCount : " + e.getMessage());
							logger.trace("Exception1 in initializeLineCount : ", e);
						}
					}
				}

			}
			logger.info("Initialization of RumDataReceiver complete !!!");
		} catch (FileNotFoundException e) {
			logger.error("File Not Found  in initializeLineCount : " + e.getMessage());
			logger.trace("File Not Found  in initializeLineCount : ", e);
		}
	}

	/**
	 * Reads the "maxAllowedLinesPerSite" property on every call and falls back to 30000 when the
	 * property is missing or not an integer; the local variable shadows the static field, which
	 * callers assign from the return value.
	 */
	private int getMaxAllowedLinesPerSite() {
		int maxAllowedLinesPerSite = 30000;
		try {
			String maxAllowedLinesPerSiteStr = RumPropsManager.getProperty("maxAllowedLinesPerSite");

			if (maxAllowedLinesPerSiteStr != null) // if not null parsing
				maxAllowedLinesPerSite = Integer.parseInt(maxAllowedLinesPerSiteStr);

		} catch (Exception ex) {
			logger.error("Error occurs while parsing maxAllowedLinesPerSite.. " + ex.getMessage());
			logger.trace("Error occurs while parsing maxAllowedLinesPerSite.. ", ex);
		}
		logger.debug("maxAllowedLinesPerSite is " + maxAllowedLinesPerSite);
		return maxAllowedLinesPerSite;
	}

	/**
	 * Gives every caller the same String instance for a name, so it can serve as that service's
	 * monitor. putIfAbsent on the synchronized Hashtable decides which of two racing threads'
	 * objects is kept, and the second get makes both threads use the stored one. A fresh String is
	 * stored instead of the argument, so the lock object is distinct from any other string
	 * instance.
	 */
	public static String getReadWriteSyncObj(String siteOrFileName) {
		String readWriteSyncObj = null;
		try {
			readWriteSyncObj = (String) readWriteSyncObjTable.get(siteOrFileName);
			if (readWriteSyncObj == null) {
				logger.debug("Synchronizatione object is null for service " + siteOrFileName
						+ ", creating a new Synchronization object");

				readWriteSyncObjTable.putIfAbsent(siteOrFileName, new String(siteOrFileName));
				readWriteSyncObj = (String) readWriteSyncObjTable.get(siteOrFileName);
			} else {
				logger.debug("Synchronizatione object is available  for service " + siteOrFileName
						+ ", using a existing Synchronization object");
			}
		} catch (Exception e) {
			logger.error("Error in RumDataReceiver while getting readWriteSyncObj to service file : " + siteOrFileName,
					e);
		}
		return readWriteSyncObj;
	}

	/**
	 * Looks up the property named by the given key, which rumDataReceiverUtil builds as the
	 * service name plus "-filterUrlPatterns". It returns "none" when the property is missing or
	 * empty or the lookup throws; callers compare against "None" ignoring case, so that default
	 * disables filtering.
	 */
	public String getFilterUrlPatterns(String siteNamePattern) {

		String tempOldFilterUrlPatterns = "none";
		try {
			String filterUrlPatterns = RumPropsManager.getProperty(siteNamePattern);

			if (filterUrlPatterns != null && filterUrlPatterns.length() > 0) {
				tempOldFilterUrlPatterns = filterUrlPatterns;
			} else {
				logger.trace(
						"RumDataReceiver tempOldFilterUrlPatterns variable in getFilterUrlPatterns() is null or empty !!!");
			}

		} catch (Exception e1) {
			logger.error(
					"RumDataReceiver Error in getting the filterUrlPattern string from rum properties file for service : "
							+ siteNamePattern + "  " + e1.getMessage());
			logger.trace(
					"RumDataReceiver Error in getting the filterUrlPattern string from rum properties file for service : "
							+ siteNamePattern, e1);
		}

		return tempOldFilterUrlPatterns;
	}

	/**
	 * Matches pageTempStr against a pattern in which "*" stands for any run of characters. "*"
	 * alone matches anything, and a pattern without "*" must equal the text ignoring case.
	 * Otherwise the parts between stars must appear in order, case-sensitively, with the first
	 * part at the start unless the pattern begins with "*" and the last part at the end unless it
	 * ends with "*". A pattern made only of stars, such as "**", has no parts and does not match.
	 */
	private boolean patternMatch(String pageTempStr, String pageExStr, String serviceName) {
		if (pageExStr.equals("*")) {
			return true;
		}

		if (pageExStr.indexOf("*") < 0) {

			return pageTempStr.equalsIgnoreCase(pageExStr);
		}
		boolean isMatched = false;
		int check1 = 0, check2 = 0;

		try {
			if (!pageExStr.startsWith("*")) {
				check1 = 1;
			}
			if (!pageExStr.endsWith("*")) {
				check2 = 1;
			}

			StringTokenizer st = new StringTokenizer(pageExStr, "*");
			int tokens = st.countTokens();
			if (tokens <= 0) {
				return false;
			}

			String tempStr = new String(pageTempStr);
			String subStrs[] = new String[tokens];

			for (int i = 0; i < tokens; i++) {
				subStrs[i] = st.nextToken();
			}

			int len = subStrs.length;
			if (check1 != 0) { // start char is not *
				if (!tempStr.startsWith(subStrs[0])) {
					return false;
				}
			}

			if (check2 != 0) { // if check2!=0 .means end char is not *
				if (!tempStr.endsWith(subStrs[len - 1])) {
					return false;
				}
			}
			String tempStr1 = null;
			// each part must occur in order
			for (int i = 0; i < subStrs.length; i++) {

				tempStr1 = subStrs[i];
				int y = tempStr.indexOf(tempStr1);
				if (y == -1) {
					return false;
				}
				isMatched = true;
				int z = y + tempStr1.length();

				tempStr = new String(tempStr.substring(z));
			}
		} catch (Exception e) {
			logger.error("[" + serviceName + "] Exception in patternMatch() in RumDataReceiver : " + e.getMessage());
			logger.trace("[" + serviceName + "] Exception in patternMatch() in RumDataReceiver : ", e);
		}
		return isMatched;
	}

	/**
	 * Lower-cases the name and maps it through timingAbbrvMapping; for example, "PLT" and
	 * "PageLoadTime" both give "PageLoadTime", while an unknown or null name gives null, which
	 * callers use to skip the token.
	 */
	public String getTimingAbbrv(String timingName) {
		String timingAbbrv = null;
		if (timingName != null) {
			timingName = timingName.toLowerCase();
			if (timingAbbrvMapping.containsKey(timingName)) {
				timingAbbrv = (String) timingAbbrvMapping.get(timingName);
			}
		}
		return timingAbbrv;
	}

	/**
	 * Turns one beacon's fields into a single record line and appends it to the service's file. It
	 * picks the URL (ajaxUrl for Ajax or fetch beacons), drops the beacon on a filter-pattern
	 * match or an invalid service name, resolves geo details, builds the record, then checks the
	 * line limit and writes under the service lock. Each drop marks the bean as ignored or
	 * discarded, and a write error marks it as failed.
	 */
	private void rumDataReceiverUtil(RumMetricData rMetricData, RDRMetricBean beanObj) {
		String ajaxMeasures = null;
		String params = null;
		String url = null;
		String ajaxUrl = null;
		String iFrame = null;
		String isAjax = null;
		String isFetch = null;
		String error = null;
		String errorCount = null;
		String serviceName = null;
		String nrt = null;
		String isNavigationSupport = null;
		String isResourceSupport = null;
		String rumGUID = null;
		String rumParentGUID = null;
		String rumBaseGUID = null;
		String btmGuid = null;
		String btmNodeOrder = null;
		String btmExecTime = null;

		String ip = null;
		String gatewayIp = null;
		String sessionId = null;
		String os = null;
		String device = null;
		String browserDetails = null;
		String country = "";
		String countryCode = "";
		String region = "";
		String city = "";
		String latitude = "";
		String longitude = "";
		String timeStr = null;
		String userAgent = null;
		String referrer = null;

		String networkDownlink = null;
		String networkEffectiveType = null;
		String networkRTT = null;
		String pageName = null;
		String meta = null;
		String status = null;

		// to know pageType
		String isVirtualPage = null;

		boolean fromAjax = false;
		boolean fromFetch = false;
		String filterUrlPatternsKey = null;

		ajaxMeasures = rMetricData.getAjaxMeasures();
		sessionId = rMetricData.getSessionId();
		browserDetails = rMetricData.getBrowserDetails();
		params = rMetricData.getParams();
		url = rMetricData.getUrl();
		ajaxUrl = rMetricData.getAjaxUrl();
		iFrame = rMetricData.getiFrame(); // to know pageType
		isAjax = rMetricData.getFromAjax(); // to know pageType
		isFetch = rMetricData.getFromFetch(); // to know pageType
		errorCount = rMetricData.getErrorCount();
		error = rMetricData.getError();
		serviceName = rMetricData.getServiceName();
		ip = rMetricData.getIp();
		gatewayIp = rMetricData.getGatewayIp();
		os = rMetricData.getOs();
		device = rMetricData.getDevice();
		userAgent = rMetricData.getUserAgent();
		referrer = rMetricData.getReferrer();
		nrt = rMetricData.getNrt();
		isNavigationSupport = rMetricData.getIsNavigationSupport();
		isResourceSupport = rMetricData.getIsResourceSupport();// to know pageType
		rumGUID = rMetricData.getRumGUID();
		rumParentGUID = rMetricData.getRumParentGUID();
		rumBaseGUID = rMetricData.getRumBaseGUID();
		btmGuid = rMetricData.getBtmGuid();
		btmNodeOrder = rMetricData.getBtmNodeOrder();
		btmExecTime = rMetricData.getBtmExecTime();

		networkDownlink = rMetricData.getNetworkDownlink();
		networkEffectiveType = rMetricData.getNetworkEffectiveType();
		networkRTT = rMetricData.getNetworkRTT();
		pageName = rMetricData.getPageName();
		meta = rMetricData.getMeta();
		status = rMetricData.getStatus();

		isVirtualPage = rMetricData.getIsVirtualPage();// to know pageType

		filterUrlPatternsKey = serviceName + "-filterUrlPatterns";
		// checking for ajax or fetch call
		if (isAjax != null && isAjax.equalsIgnoreCase("true")) {
			fromAjax = true;
			url = ajaxUrl;

		} else if (isFetch != null && isFetch.equalsIgnoreCase("true")) {
			fromFetch = true;
			url = ajaxUrl;
		}

		// ignore beacons that matches pattern

		String filtureUrlPatterns = getFilterUrlPatterns(filterUrlPatternsKey);

		// This filter is separate from the service-config filter in isBeaconDataToBeIgnored; it
		// also covers beacons from parseNavigationSupportData, and a match here is counted only on
		// the bean, not in filteredURLCountMap.
		if (!filtureUrlPatterns.equalsIgnoreCase("None")
				&& filtureUrlPatterns.trim().length()>0) {
			ArrayList<String> list = null;
			list = (ArrayList<String>) RumMeasureData.egTokenizer(filtureUrlPatterns, "#~#");

			for (String filterUrlPatternStr : list) {

				if (patternMatch(url, filterUrlPatternStr, serviceName)) {
					logger.debug("filterUrlPatterns are matching so we are ignoring this rquest : "+ serviceName + " : " +url+ "  : "+  filterUrlPatternStr);
					if (beanObj != null) {

						beanObj.addIgnoredReqs();
					}
					return;
				}
			}
		}

		// For the navigation path this is the first service-name check; the JSON path has already
		// passed the same check.
		if (isInvalidBeaconData(serviceName)) {
			if (beanObj != null) {

				beanObj.addIgnoredReqs();
			}
			return;
		}

		ArrayList geoList = null;
		// IPAddressRangeSet's thread instance is tried first, and the last entry of its list is
		// passed to getValidBoolean to decide whether GeoLocationDetails is also asked. That
		// second answer replaces the first only when it has at least six entries. Entries 0 to 5
		// of the final list fill country, country code, region, city, latitude and longitude,
		// which otherwise stay empty strings.
		geoList = IPAddressRangeSet.getThreadInstance().getGeoLocDetails(ip); // Geo location
		logger.trace("geoDetails from Geo Location XML: " + geoList);
		boolean geoFullDetails = true;

		if (geoList != null) {
			int geoListSize = geoList.size();
			geoFullDetails = IPAddressRangeSet.getValidBoolean(geoList.get(geoListSize - 1) + "",true);
		} 

		ArrayList geoList1 = null;

		if (geoList == null || geoFullDetails) {
			geoList1 = GeoLocationDetails.getInstance().getGeoLocDetails(ip);
			logger.trace("GeoDetails after getting from GeoLite2-City.mmdb: " + geoList1);
		} 

		if (geoList1 != null && geoList1.size() >= 6) {
			geoList = geoList1;
		}

		logger.trace("GeoDetails Final: " + geoList);

		if ((geoList != null) && (geoList.size() >= 6)) {
			country = (String) geoList.get(0);
			countryCode = (String) geoList.get(1);
			region = (String) geoList.get(2);
			city = (String) geoList.get(3);
			latitude = (String) geoList.get(4);
			longitude = (String) geoList.get(5);
		}

		logger.debug(
				"country=" + country + " \tcountry_code=" + countryCode + " \t" + "region=" + region + " \t" + "city="
						+ city + " \t" + "latitude=" + latitude + " \t" + "longitude=" + longitude + " \t");

		StringBuffer tempStrBuffer = new StringBuffer();

		String uuid = null;

		// The beacon's own "rgd" identifies the record; without it, a random UUID joined by "-" to
		// the current milliseconds is used, so every record still starts with an id.
		if (rumGUID != null && rumGUID.length() > 0) {
			uuid = rumGUID;
		} else { // for backward compatibility
			uuid = UUID.randomUUID().toString();
			uuid = uuid + "-" + System.currentTimeMillis();
		}

		tempStrBuffer.append(uuid + uuidSeperator);

		logger.debug("uuid is " + uuid);

		SimpleDateFormat sdf;
		Date date = new Date();
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String current = sdf.format(date);

		// A service with a zone property gets the server's current time converted into that zone;
		// a service without one gets the server's local time unchanged. A cached zone skips the
		// property lookup.
		String timeZone = (String) timeZoneTable.get(serviceName);

		if (timeZone == null) {
			timeZone = RumPropsManager.getProperty(serviceName);
			if (timeZone != null)
				timeZoneTable.put(serviceName, timeZone);
			else
				timeStr = current;
		}

		if (timeZone != null) {
			logger.debug("Converting the time zone for the input string " + current);
			timeStr = convertTimeZone(current, "yyyy-MM-dd HH:mm:ss", null, timeZone);
			logger.debug("After conversion of the time zone string is " + timeStr);
		}

		logger.debug("Preparing the measure to add to the file");

		tempStrBuffer.append("ip" + equalsSeperator + ip + commaSeperator);

		tempStrBuffer.append("gatewayIp" + equalsSeperator + gatewayIp + commaSeperator);
		tempStrBuffer.append("sessionId" + equalsSeperator + sessionId + commaSeperator);
		tempStrBuffer.append("os" + equalsSeperator + os + commaSeperator);
		tempStrBuffer.append("device" + equalsSeperator + device + commaSeperator);
		tempStrBuffer.append("browserDetails" + equalsSeperator + browserDetails + commaSeperator);
		tempStrBuffer.append("country" + equalsSeperator + country + commaSeperator);
		tempStrBuffer.append("country_code" + equalsSeperator + countryCode + commaSeperator);
		tempStrBuffer.append("region" + equalsSeperator + region + commaSeperator);
		tempStrBuffer.append("city" + equalsSeperator + city + commaSeperator);
		tempStrBuffer.append("latitude" + equalsSeperator + latitude + commaSeperator);
		tempStrBuffer.append("longitude" + equalsSeperator + longitude + commaSeperator);
		tempStrBuffer.append("timeStr" + equalsSeperator + timeStr + commaSeperator);

		tempStrBuffer.append("userAgent" + equalsSeperator + userAgent + commaSeperator);
		tempStrBuffer.append("referrer" + equalsSeperator + referrer + commaSeperator);

		// A zero or missing error count is written as an empty value.
		if (errorCount == null || errorCount.equals("0"))
			errorCount = "";
		tempStrBuffer.append("errorCount" + equalsSeperator + errorCount + commaSeperator);

		// "prm" tokens are name:value pairs whose names are mapped to canonical timing names, and
		// unknown names are skipped. A negative DocumentReadyTime or DocumentProcessingTime drops
		// the whole beacon as ignored, while a non-integer value there is logged and written as
		// given. Example: "PLT:1200" is appended as PageLoadTime, equalsSeperator, 1200,
		// commaSeperator.
		if (params != null) {
			StringTokenizer st = new StringTokenizer(params, ",");

			while (st.hasMoreElements()) {
				String token = (String) st.nextElement();

				if (token.indexOf(":") > -1) {
					String measurementName = getTimingAbbrv(token.substring(0, token.indexOf(":")));

					if (measurementName == null) {
						continue;
					}

					String measurementValue = token.substring(token.indexOf(":") + 1);
					try {
						if (measurementName.equals("DocumentReadyTime")
								|| measurementName.equals("DocumentProcessingTime")) {
							int value = Integer.parseInt(measurementValue);
							if (value < 0) {
								logger.warn(
										"Found negative values for DocumentReadyTime || DocumentProcessingTime" + measurementValue);

								if (beanObj != null) {

									beanObj.addIgnoredReqs();
								}
								return;
							}
						}
					} catch (Exception e) {
						logger.error("Exception while parsing paramValue : " + measurementValue, e);
					}
					tempStrBuffer.append(measurementName + equalsSeperator + measurementValue + commaSeperator);
				}
			}

			// ServerConnectionTime is looked for before any zeros are added; when it is absent, it
			// and the three timings after it are written as zero, and FirstbyteTime and
			// PageRenderTime are each added as zero when missing.
			int temp1 = tempStrBuffer.indexOf("ServerConnectionTime");

			if (tempStrBuffer.indexOf("FirstbyteTime") == -1) {
				tempStrBuffer.append("FirstbyteTime"+equalsSeperator+"0"+commaSeperator);
			}

			if (tempStrBuffer.indexOf("PageRenderTime") == -1) {
				tempStrBuffer.append("PageRenderTime"+equalsSeperator+"0"+commaSeperator);
			}

			if (temp1 == -1) {
				
				tempStrBuffer.append("ServerConnectionTime"+equalsSeperator+"0"+commaSeperator);
				tempStrBuffer.append("ResponseAvailableTime"+equalsSeperator+"0"+commaSeperator);
				tempStrBuffer.append("DocumentDownloadTime"+equalsSeperator+"0"+commaSeperator);
				tempStrBuffer.append("DocumentProcessingTime"+equalsSeperator+"0"+commaSeperator);

			}
		}

		// Ajax and fetch beacons take their timings from ajaxMeasures as name=value tokens instead
		// of name:value, record the page type as Ajax and write an empty error; when the raw
		// ajaxMeasures text lacks "sct", five timings are added as zero. Other beacons are typed
		// Virtual Page, IFrame or Page, checked in that order, each on a case-insensitive "true".
		if (fromAjax || fromFetch) {

			logger.debug("Received Ajax Call metrics !!!");// page type

			StringTokenizer st = new StringTokenizer(ajaxMeasures, ",");

			while (st.hasMoreElements()) {
				String token = (String) st.nextElement();
				if (token.indexOf("=") > -1) {
					String measurementName = getTimingAbbrv(token.substring(0, token.indexOf("=")));
					if (measurementName == null) {
						continue;
					}
					String measurementValue = token.substring(token.indexOf("=") + 1);
					tempStrBuffer.append(measurementName + equalsSeperator + measurementValue + commaSeperator);

				}
			}

			if (ajaxMeasures.indexOf("sct") == -1) {
				
				tempStrBuffer.append("ServerConnectionTime"+equalsSeperator+"0"+commaSeperator);
				tempStrBuffer.append("ResponseAvailableTime"+equalsSeperator+"0"+commaSeperator);
				tempStrBuffer.append("FrontEndTime"+equalsSeperator+"0"+commaSeperator);
				tempStrBuffer.append("DocumentReadyTime"+equalsSeperator+"0"+commaSeperator);
				tempStrBuffer.append("PageRenderTime"+equalsSeperator+"0"+commaSeperator);

			}
			tempStrBuffer.append("pageType" + equalsSeperator + "Ajax" + commaSeperator);// from ajax
			tempStrBuffer.append("url" + equalsSeperator + ajaxUrl + commaSeperator);
			tempStrBuffer.append("error" + equalsSeperator + "" + commaSeperator);
		} else { // base page, IFrames and Virtual Page
			tempStrBuffer.append("url" + equalsSeperator + url + commaSeperator);
			tempStrBuffer.append("error" + equalsSeperator + error + commaSeperator);
			// additional page type information
			if(isVirtualPage !=null && isVirtualPage.equalsIgnoreCase("true")) {
				tempStrBuffer.append("pageType" + equalsSeperator + "Virtual Page" + commaSeperator);
			
			} else if (iFrame != null && iFrame.equalsIgnoreCase("true")) {
				logger.debug("Received iFrame Page metrics !!!");
				tempStrBuffer.append("pageType" + equalsSeperator + "IFrame" + commaSeperator);
			} else {
				logger.debug("Received Base Page metrics !!!");
				tempStrBuffer.append("pageType" + equalsSeperator + "Page" + commaSeperator);
			} 
		}

		// The resource-timing pair is kept even when the service ignores such data; only its value
		// is emptied.
		if (nrt != null) {
			// ignore RD data if configured for the service
			if (RumPropsManager.isIgnoreRDData(serviceName))
				nrt = "";
			tempStrBuffer.append("resourceTiming" + equalsSeperator + nrt + commaSeperator);

		}

		// The optional fields below are written only when present, so their keys appear in a
		// record only for beacons that carried them.
		if (isNavigationSupport != null) {
			tempStrBuffer.append("isNav" + equalsSeperator + isNavigationSupport + commaSeperator);

		}

		if (isResourceSupport != null) {
			tempStrBuffer.append("isRsrc" + equalsSeperator + isResourceSupport + commaSeperator);

		}

		if (rumParentGUID != null)
			tempStrBuffer.append("rumParentGUID" + equalsSeperator + rumParentGUID + commaSeperator);
		if (rumBaseGUID != null)
			tempStrBuffer.append("rumBaseGUID" + equalsSeperator + rumBaseGUID + commaSeperator);
		if (btmGuid != null)
			tempStrBuffer.append("btmGuid" + equalsSeperator + btmGuid + commaSeperator);
		if (btmNodeOrder != null)
			tempStrBuffer.append("btmNodeOrder" + equalsSeperator + btmNodeOrder + commaSeperator);
		if (btmExecTime != null)
			tempStrBuffer.append("btmExecTime" + equalsSeperator + btmExecTime + commaSeperator);

		// for networkinfo
		if (networkDownlink != null) {
			tempStrBuffer.append("networkDownlink" + equalsSeperator + networkDownlink + commaSeperator);

		}
		if (networkEffectiveType != null) {
			tempStrBuffer.append("networkEffectiveType" + equalsSeperator + networkEffectiveType + commaSeperator);

		}
		if (networkRTT != null) {
			tempStrBuffer.append("networkRTT" + equalsSeperator + networkRTT + commaSeperator);

		}
		if (pageName != null) {
			tempStrBuffer.append("pageName" + equalsSeperator + pageName + commaSeperator);

		}
		if (meta != null) {
			tempStrBuffer.append("meta" + equalsSeperator + meta + commaSeperator);

		}
		if (status != null) {
			tempStrBuffer.append("status" + equalsSeperator + status + commaSeperator);

		}
		// End for networkinfo

		tempStrBuffer.append(serviceSeperator);
		// A quick limit check before the lock is taken; when a service is at or above the
		// configured line count, 30000 by default, the beacon is discarded without touching the
		// file.
		long noOfLines = 0;
		Long noOfLinesOb = (Long) lineCountPerSite.get(serviceName);

		if (noOfLinesOb != null)
			noOfLines = noOfLinesOb;

		maxAllowedLinesPerSite = getMaxAllowedLinesPerSite();
		if (noOfLines >= maxAllowedLinesPerSite) { // discarded reqs added to metricBean
			logger.debug("maxAllowedLinesPerSite limit has been reached discarding the measure");

			if (beanObj != null) {

				beanObj.addDiscardedReqs();
			}
			return;
		}

		// Holding the per-service monitor serializes appends and count updates for one file, while
		// other services go ahead in parallel.
		synchronized (getReadWriteSyncObj(serviceName)) {
			logger.debug("Creating Synchronization lock for file writing !!!");
			noOfLinesOb = (Long) lineCountPerSite.get(serviceName); // the count as it stands under the lock
			noOfLines = noOfLinesOb != null ? noOfLinesOb : 0;

			File file = null;

			// The data directory may be missing on the first write or after removal; mkdir
			// recreates only its last level and relies on the rum directory made in init.
			if (dir.exists()) {
				file = new File(dir + File.separator + serviceName);
				logger.debug("The file name found to write measures");

			} else {
				logger.debug("Directory created to store the Rum files");
				dir.mkdir();
				logger.debug("File name found to write measures");
				file = new File(dir + File.separator + serviceName);
			}

			PrintWriter Out = null;
			try {

				logger.debug("Writing Measures to the EgRUM file name " + serviceName);
				// The file is opened in append mode with UTF-8 and is closed after each record.
				Out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file.getPath(), true), "UTF-8"));
				String newData = tempStrBuffer.toString();

				// Control characters are escaped so that each record stays on one physical line,
				// which keeps lineCountPerSite equal to the newline count that initializeLineCount
				// reads back from the file.
				newData = newData.replace("\n", "\\n");
				newData = newData.replace("\r", "\\r");
				newData = newData.replace("\t", "\\t");
				newData = newData.replace("\b", "\\b");
				newData = newData.replace("\f", "\\f");

				Out.println(newData);

				// The count is stored as one more than the value read under the lock; a service
				// without an entry starts at 1.
				if (lineCountPerSite.containsKey(serviceName)) {
					lineCountPerSite.put(serviceName, noOfLines + 1);

				} else {
					lineCountPerSite.put(serviceName, Long.valueOf(1));

				}

				logger.debug("Data is successfully written to the file : " + serviceName);
			} catch (IOException e) {

				if (beanObj != null) {

					beanObj.addFailedReqs();
				}
				logger.error("Error while writing to service file : " + e.getMessage());
				logger.trace("Error while writing to service file : ", e);

			} finally {
				if (Out != null) {

					logger.debug("Closing writing of file " + serviceName);
					Out.close();

				}
			}
		}
		logger.debug("Releasing the Synchronization lock !!!");
	}

	/**
	 * True for a non-null query that does not start with "q={", meaning the beacon arrives as
	 * separate parameters; a null query gives false and so goes to doPost.
	 */
	private boolean isOnlyNavigationSupport(String queryValue) {
		boolean isOnlyNav = false;
		try {
			if (queryValue != null && !queryValue.startsWith("q={")) {
				isOnlyNav = true;
			}
		} catch (Exception e) {

			logger.error("Error occured in isOnlyNavigationSupport : ", e);
		}

		return isOnlyNav;
	}

	

	 /**
	  * Copies the error fields of an "iserr" beacon into a RumErrorData and writes them straight
	  * to the service's data file; every field is optional and stays null when its key is missing.
	  */
	 private void errorBeaconHandler(JsonNode jsonNode) {

		 String serviceName = null;
		 String rumParentGuid = null;
		 String rumBaseGuid = null;
		 String errGuid = null;
		 String errMessage = null;
		 String errFileName = null;
		 String errLineNumber = null;
		 String errColumnNumber = null;
		 String errStack = null;
		 String errMetaData = null;
		 
		
			if (jsonNode.has("srn")) 
				 serviceName = jsonNode.get("srn").asText();
			
			if (jsonNode.has("rbgd")) 
				 rumBaseGuid = jsonNode.get("rbgd").asText();
			
			if (jsonNode.has("rpgd")) 
				 rumParentGuid = jsonNode.get(
						 "rpgd").asText();
			
			if (jsonNode.has("errgd")) 
				 errGuid =jsonNode.get(
						 "errgd").asText();
			 
			if (jsonNode.has("errmsg")) 
				 errMessage = jsonNode.get("errmsg").asText();
			 
			if (jsonNode.has("errfn")) 
				 errFileName =jsonNode.get("errfn").asText();
			
			if (jsonNode.has("errln")) 
				 errLineNumber = jsonNode.get("errln").asText();
			
			if (jsonNode.has("errcol")) 
				 errColumnNumber = jsonNode.get(
						 "errcol").asText();
			
			if (jsonNode.has("errstack")) 
				 errStack = jsonNode.get("errstack").asText();
			
			if (jsonNode.has("errmeta")) 
				 errMetaData = jsonNode.get("errmeta").asText();
		
		

		 RumErrorData rumErrData = new RumErrorData();
		 rumErrData.setServiceName(serviceName);
		 rumErrData.setRumBaseGUID(rumBaseGuid);
		 rumErrData.setRumParentGUID(rumParentGuid);
		 rumErrData.setErrGUID(errGuid);
		 rumErrData.setErrMessage(errMessage);
		 rumErrData.setErrFileName(errFileName);
		 rumErrData.setErrLineNumber(errLineNumber);
		 rumErrData.setErrColumnNumber(errColumnNumber);
		 rumErrData.setErrStack(errStack);
		 rumErrData.setErrMetaData(errMetaData);
		 
		 
		 // directly inserting error data into file.
		 errorDataToFile(rumErrData);
		 
	}

	 
	 
	 
	 /**
	  * Builds an error record in the same layout as measure records, starting with errGUID and
	  * marked with eventType error, then appends it to the same per-service file under the same
	  * monitor and line limit. Unlike rumDataReceiverUtil it has no bean, so a limit hit or a
	  * write error is only logged.
	  */
	 private void errorDataToFile(RumErrorData errData) {

		 String serviceName=null;
		 String rumParentGUID=null;
		 String rumBaseGUID=null;
		 String errGUID=null;
		 String errMessage=null;
		 String errFileName=null;
		 String errLineNumber=null;
		 String errColumnNumber=null;
		 String errStack=null;
		 String errMetaData=null;
		 String timeStr=null;
		 
		 serviceName = errData.getServiceName();
		 rumParentGUID = errData.getRumParentGUID();
		 rumBaseGUID = errData.getRumBaseGUID();
		 errGUID = errData.getErrGUID();
		 errMessage = errData.getErrMessage();
		 errFileName = errData.getErrFileName();
		 errLineNumber = errData.getErrLineNumber();
		 errColumnNumber = errData.getErrColumnNumber();
		 errStack = errData.getErrStack();
		 errMetaData = errData.getErrMetaData();
		 
		 SimpleDateFormat sdf;
			Date date = new Date();
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String current = sdf.format(date);

			// Same time-zone rule as for measure records: the time is converted when the service
			// has a zone property, otherwise the server's local time is used.
			String timeZone = (String) timeZoneTable.get(serviceName);

			if (timeZone == null) {
				timeZone =RumPropsManager.getProperty(serviceName);
				if (timeZone != null) 
					timeZoneTable.put(serviceName, timeZone);
				 else
					timeStr = current;
			}

			if (timeZone != null) {
				logger.debug("Converting the time zone for the input string {}", current);
				timeStr = convertTimeZone(current, "yyyy-MM-dd HH:mm:ss", null, timeZone);
				logger.debug("After conversion of the time zone string is {}", timeStr);
			}
		
			StringBuffer tempStrBuffer = new StringBuffer();
			
			// A missing "errgd" leaves errGUID null, which string concatenation writes as the text
			// "null".
			tempStrBuffer.append(errGUID+uuidSeperator);
			tempStrBuffer.append("timeStr" + equalsSeperator + timeStr + commaSeperator);
			if(rumParentGUID !=null) 
				tempStrBuffer.append("rumParentGUID" + equalsSeperator + rumParentGUID + commaSeperator);
			if(rumBaseGUID !=null) 
				tempStrBuffer.append("rumBaseGUID" + equalsSeperator + rumBaseGUID + commaSeperator);
			
			tempStrBuffer.append("eventType" + equalsSeperator +"error"+ commaSeperator);			
			if(errMessage !=null) 
				tempStrBuffer.append("errMessage" + equalsSeperator + errMessage + commaSeperator);
			if(errFileName !=null) 
				tempStrBuffer.append("errFileName" + equalsSeperator + errFileName + commaSeperator);
			if(errLineNumber !=null) 
				tempStrBuffer.append("errLineNumber" + equalsSeperator + errLineNumber + commaSeperator);
			if(errColumnNumber !=null) 
				tempStrBuffer.append("errColumnNumber" + equalsSeperator + errColumnNumber + commaSeperator);
			if(errStack !=null) 
				tempStrBuffer.append("errStack" + equalsSeperator + errStack + commaSeperator);
			if(errMetaData !=null) 
				tempStrBuffer.append("errMetaData" + equalsSeperator + errMetaData + commaSeperator);
			 
			tempStrBuffer.append(serviceSeperator);	
				long noOfLines = 0;
				Long noOfLinesOb = (Long) lineCountPerSite.get(serviceName);

				if (noOfLinesOb != null) {
					noOfLines = noOfLinesOb;
				}

				maxAllowedLinesPerSite = getMaxAllowedLinesPerSite();
				if (noOfLines >= maxAllowedLinesPerSite) {
					logger.debug("maxAllowedLinesPerSite limit has been reached discarding the measure");
					return;
				}

				synchronized (getReadWriteSyncObj(serviceName)) {
					logger.debug("Creating Synchronization lock for file writing !!!");

					File file = null;

					if (dir.exists()) {
						file = new File(dir + File.separator + serviceName);
						logger.debug("The file name found to write measures");

					} else {
						logger.debug("Directory created to store the Rum files");
						dir.mkdir();
						logger.debug("File name found to write measures");
						file = new File(dir + File.separator + serviceName);
					}

					PrintWriter Out = null;
					try {

						logger.debug("Writing Measures to the EgRUM file name {}", serviceName);
						Out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file.getPath(), true), "UTF-8"));
						String newData = tempStrBuffer.toString();

						// Same escaping as for measure records, keeping one line per record so the
						// line count stays right.
						newData = newData.replace("\n", "\\n");
						newData = newData.replace("\r", "\\r");
						newData = newData.replace("\t", "\\t");
						newData = newData.replace("\b", "\\b");
						newData = newData.replace("\f", "\\f");

						Out.println(newData);

						if (lineCountPerSite.containsKey(serviceName)) {
							lineCountPerSite.put(serviceName, noOfLines + 1);

						} else {
							lineCountPerSite.put(serviceName, Long.valueOf(1));
						}

						logger.debug("Data is successfully written to the file : {}", serviceName);
					} catch (IOException e) {

						logger.error("Error while writing to service file : {}", e.getMessage());
						logger.trace("Error while writing to service file : ", e);

					} finally {
						if (Out != null) {

							logger.debug("Closing writing of file {}", serviceName);
							Out.close();
						}
					}
				}
				logger.debug("Releasing the Synchronization lock !!!");
		 
		}

	
	/**
	 * Works in two passes. First, entries of RumMeasureData.activeGuids last accessed more than
	 * the configured number of minutes ago (30 by default) are removed and remembered. Then each
	 * regular file in dir is deleted when it was last changed more than the configured number of
	 * hours ago (336, that is 14 days, by default) or its name is one of those removed ids. An
	 * error, such as a non-numeric property, ends the run and is logged.
	 */
	public void cleanUpTheUnusedFiles(File dir) {
		int filePassedTime = 0;
		int mintuesDiffrence = 0;
		int filePassedTimeInHours = 0;
		long lastModified = 0;

		try {

			ArrayList inactiveUUIDSList = null;
			ConcurrentHashMap activeUUIDSTable = RumMeasureData.activeGuids;

			if (activeUUIDSTable != null && activeUUIDSTable.size() > 0) {
				inactiveUUIDSList = new ArrayList();

				int filesCleanUpTimeInMintues = 30;
				String filesCleanUpTimeInMintuesStr = RumPropsManager.getProperty("files_cleanUp_time_in_mintues");

				if(filesCleanUpTimeInMintuesStr !=null && filesCleanUpTimeInMintuesStr.length()>0)
					filesCleanUpTimeInMintues = Integer.parseInt(filesCleanUpTimeInMintuesStr);

				for (String uuidStr : (Set<String>) activeUUIDSTable.keySet()) {
					Long lstAccessTime = (Long) activeUUIDSTable.get(uuidStr);

					long currentTime = System.currentTimeMillis();
					long differenceInMilliSeconds = currentTime - lstAccessTime;

					// Integer division truncates, so with the default an id idle for 30 minutes
					// and 59 seconds gives 30 and is kept, while 31 full minutes gets it removed.
					filePassedTime = (int) (differenceInMilliSeconds / 1000);
					mintuesDiffrence = filePassedTime / 60;

					if (mintuesDiffrence > filesCleanUpTimeInMintues) {
						inactiveUUIDSList.add(uuidStr);

					}
				}
				for (int i = 0; i < inactiveUUIDSList.size(); i++) {
					String uuid = (String) inactiveUUIDSList.get(i);

					if (activeUUIDSTable.containsKey(uuid)) {
						activeUUIDSTable.remove(uuid);
					}
				}

			}

			File[] files = dir.listFiles();

			if (files == null) {
				return;
			}

			File file = null;
			String key = null;

			int filesCleanUpTimeInHours = 24 * 14 ; // default value is 14 days
			String filesCleanUpTimeInHoursStr = RumPropsManager.getProperty("files_cleanUp_time_in_hours");

			if (filesCleanUpTimeInHoursStr != null && filesCleanUpTimeInHoursStr.length() > 0) 
				filesCleanUpTimeInHours = Integer.parseInt(filesCleanUpTimeInHoursStr);

			for (int j = 0; j < files.length; j++) {
				file = files[j];

				key = file.getName();

				if (file.isFile()) {
					lastModified = file.lastModified();

					long currentTime = System.currentTimeMillis();
					long differenceInMilliSeconds = currentTime - lastModified;

					// The age is truncated to whole minutes and then to whole hours; with the
					// default, a file last written 337 hours ago is deleted and one written 336
					// hours ago is kept.
					filePassedTime = (int) (differenceInMilliSeconds / 1000 / 60);
					
					filePassedTimeInHours = filePassedTime / 60;

					if ((filePassedTimeInHours > filesCleanUpTimeInHours)
							|| (inactiveUUIDSList != null && inactiveUUIDSList.contains(key))) {
						boolean isDeleted = file.delete();
						if (isDeleted) {
							logger.info("File Deleted Successfully :{}", key);
						} else {
							logger.warn("File Deleted Unsuccessfully :{}", key);
						}
					}
				}
			}

		} catch (Exception e) {
			logger.error("Exception occured while doing file cleanUp : " + e.getMessage());
			logger.trace("Exception occured while doing file cleanUp : {}", e);
		}
	}

	/**
	 * Runs cleanUpTheUnusedFiles when at least the configured number of hours (24 by default) has
	 * passed since the last run, recording the new time first, and loads line counts from disk on
	 * the first call only. On that first call cleanup runs before the count load, so deleted files
	 * are not counted. Nothing happens while dir is null.
	 */
	private void invokeCleanUpTheUnusedFilesAndInitializeLineCountMethods() {
		try {
			if (dir != null) {
				int invokeFileCleanUpMethodTimeHour = 24;
				String invokeFileCleanUpMethodTimeHourStr = RumPropsManager.getProperty("invoke_filesCleanUpMethod_one_time_for_every_24hours");

				if(invokeFileCleanUpMethodTimeHourStr !=null && invokeFileCleanUpMethodTimeHourStr.length()>0) 
					invokeFileCleanUpMethodTimeHour = Integer.parseInt(invokeFileCleanUpMethodTimeHourStr);

				long currentTimeMilliSec = System.currentTimeMillis();
				long timeDifferenceMiliSec = currentTimeMilliSec - prvFilesCleanUpTimeInMilliSec;
				int filePassedTimeInMintues = (int) (timeDifferenceMiliSec / 1000 / 60);

				int fileCleanUpHours = filePassedTimeInMintues / 60;
				if (fileCleanUpHours >= invokeFileCleanUpMethodTimeHour) {
					prvFilesCleanUpTimeInMilliSec = currentTimeMilliSec;
					cleanUpTheUnusedFiles(dir);
				}

				if (isFileLinesCountInitialized.equals("No")) {
					isFileLinesCountInitialized="Yes";
					initializeLineCount(dir);
				}
			}
		} catch (Exception e) {
			logger.error("Exception occured while invoking fileCleanUp and initializeLineCount methods : " + e.getMessage());
			logger.trace("Exception occured while invoking fileCleanUp and initializeLineCount methods : {}", e);

		}
	}

	

	/**
	 * Returns the service's bean with its request count raised, or null when the name is null or
	 * shorter than two characters.
	 */
	private RDRMetricBean getRDRMetricBeanObject(String serviceName) {
		RDRMetricBean beanObj = null;
		RumMetricHandler rumMetricHandlerObj = RumMetricHandler.getInstance();

		if (serviceName != null && serviceName.length() > 1) {
			beanObj = rumMetricHandlerObj.getRDRMetricBean(serviceName);
			beanObj.addReqsCount();
		}
		return beanObj;

	}
	
	/**
	 * Same as the one-argument form, but also counts the request as failed when the flag is set;
	 * used with the placeholder name on parse failures.
	 */
	private RDRMetricBean getRDRMetricBeanObject(String serviceName,boolean addFailedReqCount) {
		RDRMetricBean beanObj = null;
		RumMetricHandler rumMetricHandlerObj = RumMetricHandler.getInstance();

		if (serviceName != null && serviceName.length() > 1) {
			beanObj = rumMetricHandlerObj.getRDRMetricBean(serviceName);
			beanObj.addReqsCount();
			if (addFailedReqCount) {
				beanObj.addFailedReqs();
			}
		}
		return beanObj;

	}

	/**
	 * Returns the live adder itself, so callers read the running total rather than a snapshot.
	 */
	public static LongAdder getRdrGeneralFailedBeacons() {
		return rdrGeneralFailedBeacons;
	}

	public static LongAdder getInvalidBeaconCount() {
		return invalidBeaconCount;
	}


	/**
	 * Returns the probes counted since the previous call and starts a new count by replacing the
	 * adder.
	 */
	public static long getHttpTestCount() {
		long count = httpTestCount.longValue();
		httpTestCount = new LongAdder();
		return count;
	}
	
	
}
