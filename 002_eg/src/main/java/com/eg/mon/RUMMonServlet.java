/*
 * Serves a RUM collector's monitoring status as JSON over HTTP GET. The "test" parameter picks one
 * of three reports: per-site receiver counters (rdr), per-agent measure-data counters (rmd), or
 * lists of active and inactive sites. Each report reads counters from the RumMetricHandler
 * singleton and a few static sources. It turns raw counts into percentages rounded by one shared
 * formatter inside synchronized helpers, and returns a JSONObject whose "status" is "success",
 * "fail" or "error". The site report also depends on init having loaded Others.properties, whose
 * keys containing "lastAgentRequest" hold each site's last agent request time.
 */
package com.eg.mon;

import com.eg.BeaconProcessorExecutorPool;
import com.eg.LogbackUtils;
import com.eg.RumDataReceiver;
import com.eg.RumMeasureData;
import com.eg.RumMetricHandler;
import com.eg.RumPropsManager;
import com.eg.Utility;
import com.eg.rum.org.slf4j.Logger;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.json.simple.JSONObject;

public class RUMMonServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogbackUtils.getLogger("rum-collector-mon");
	/**
	 * "#.##" keeps at most two decimals, so 33.3333 becomes "33.33" and 8.0 becomes "8". The US
	 * symbols make the decimal separator a dot under any default locale, which is what lets the
	 * text parse back.
	 */
	private static DecimalFormat doubleFormate = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)); // read back by Double.valueOf
	/**
	 * Starts empty, and init appends the collector path plus "rum" and "data" to it. It holds the
	 * full path only after init has run.
	 */
	private static String BEACON_FILES_PATH = new String();
	private static final String fileSeparator = File.separator;
	/**
	 * Stays null until init loads it. getRUMSitesInfo refreshes it on every site report; if it is
	 * still null, that report ends in its catch with status "error".
	 */
	private static PropertiesConfiguration otherPropFile = null;
   /**
    * Read once when the class loads. It is compared with a difference of System.currentTimeMillis
    * values, so it is in milliseconds.
    */
   private static final long agentRmdMonitoringThreshold = RumPropsManager.getRemoveAgentRqsMonitoringThreshold();
	/**
	 * Builds both paths by appending directly to the collector path, so that path must already end
	 * with a separator. Any failure is only logged, which leaves otherPropFile null.
	 */
	public void init() {
		try {
			BEACON_FILES_PATH = BEACON_FILES_PATH.concat(RumPropsManager.getRumCollectorPath().concat("rum")
					.concat(fileSeparator).concat("data"));
			logger.debug("BEACON_FILES_PATH = {}", BEACON_FILES_PATH);
			logger.debug("RUM_PROP_PATH = {}", RumPropsManager.getRumCollectorPath().concat("lib"));
			String propFilePath = RumPropsManager.getRumCollectorPath().concat("lib").concat(File.separator)
					.concat("Others.properties");
			otherPropFile = new PropertiesConfiguration(propFilePath);
		} catch (Exception e) {
			logger.error("[RUMMonServlet][init] Exception occured while getting data from rum.prop file: ", e);
		}
	}

	/**
	 * Dispatches on "test": "RUMCollTest" gives the rdr report, "RUMCollTestAgnt" the rmd report
	 * and "RUMCollSiteTest" the site report. A missing or unknown name yields status "fail" with a
	 * message, and an exception yields status "error".
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = null;
		JSONObject jsonObj = new JSONObject();
		String testName = null;
		try {
			// The writer's charset is fixed when getWriter is first called, so the encoding has to
			// be set before it.
			response.setCharacterEncoding("UTF-8"); // before the writer is taken
			out = response.getWriter();
			testName = request.getParameter("test");
         String remoteAddr = request.getRemoteAddr();
			logger.debug("[RUMMonServlet][GET] Received Request from Agent IP:{}",remoteAddr);
         response.setContentType("application/json; charset=UTF-8");
			logger.debug("[RUMMonServlet][GET] Going to get data for TestName :{} ", testName);
			if (testName != null) {
				RumMetricHandler rumMetricHandlerInstance = RumMetricHandler.getInstance();
				if (testName.equals("RUMCollTest")) {
					jsonObj = getRdrMonitorData();
					// The agent update time is stamped only for the three known test names, after
					// the report is built. Requests with an unknown or missing name leave it
					// unchanged.
					rumMetricHandlerInstance.setUpdateAgentTime(System.currentTimeMillis());
				} else if (testName.equals("RUMCollTestAgnt")) {
					jsonObj = getRmdMonitorData();
				   rumMetricHandlerInstance.setUpdateAgentTime(System.currentTimeMillis());
				} else if (testName.equals("RUMCollSiteTest")) {
					jsonObj = getRUMSitesInfo();
					rumMetricHandlerInstance.setUpdateAgentTime(System.currentTimeMillis());
				} else {
					jsonObj.put("status", "fail");
					jsonObj.put("message", "Test Name is not matched");
					logger.debug("[RUMMonServlet][GET] TestName is not Matched:{} ", testName);
				}
			} else {
				jsonObj.put("status", "fail");
				jsonObj.put("message", "Test name is null, Give the proper test name.");
				logger.debug("[RUMMonServlet][GET] TestName is NULL");
			}
		} catch (Exception e) {
			jsonObj.put("status", "error");
			jsonObj.put("message", "Something went wrong at doGet method");
			logger.error("[RUMMonServlet][GET] Exception occured: ", e);
		} finally {
			logger.debug("sending jsonObj {} for testName {}", jsonObj, testName);
			// Runs after success and after a caught exception alike, so the client also receives
			// the fail or error object.
			out.print(jsonObj.toString()); 
		}
	}

	/**
	 * Lists each managed site as active or inactive. Sites named by a "lastAgentRequest" property
	 * key are inactive when either the seconds since the last agent request or the seconds since
	 * the last beacon exceed their configured limits. Managed sites without such a key are always
	 * inactive. If the handler has no site map yet, status is "fail".
	 */
	private JSONObject getRUMSitesInfo() {
		JSONObject jsonObj = new JSONObject();
		try {
			ArrayList<HashMap<String, String>> activeSites = new ArrayList<HashMap<String, String>>();
			ArrayList<HashMap<String, String>> inActiveSites = new ArrayList<HashMap<String, String>>();
			Set<String> rummonSites = new HashSet<String>();
			// Kept as doubles, so the JSON counts come out as values like 3.0.
			double inActiveCount = 0.0d, activeCount = 0.0d, configuredCount = 0.0d;
			RumMetricHandler rumMonInstance = RumMetricHandler.getInstance();
			HashMap<String,HashMap<String, String>> sitesDataMap = rumMonInstance.geteGManagedSiteDetails();
			if (sitesDataMap != null) {
				// Rereads the file so that request times written after init are seen.
				otherPropFile.refresh();
				long configuredTimeForInactive = RumPropsManager.getInactiveSiteTime(),
					  rumMonTime           = RumPropsManager.getInactiveSiteTimeBeacon();
						double configuredSites 	   = sitesDataMap.size();
				// The configured count is the size of the managed-site map. Property keys for
				// sites outside that map do not change it.
				configuredCount = configuredSites;
				Iterator<String> keys = otherPropFile.getKeys();
				while (keys.hasNext()) {
					String key = keys.next();
					if (key != null && key.contains("lastAgentRequest")) {
						ConcurrentHashMap<String,Long> beaconInfoMap = rumMonInstance.getLastRDRBeaconReceivedDetailsMap();
						// A value that is not a plain long throws NumberFormatException, which
						// aborts the whole report with status "error".
						long lastReqTime   = Long.parseLong((String) otherPropFile.getProperty(key)),
							 currentSysTime 	 = (System.currentTimeMillis());
						long diff 				 = 0l,
							 rumMonLastbeaconRcvdSysTime = 0l,
							 rumMonLastbeaconRcvdTime    = 0l;
						// Integer division truncates to whole seconds: 125500 ms since the last
						// request gives diff 125.
						diff = (currentSysTime - lastReqTime) / (1000);
						// The site id is the text after the first "-". For a key
						// "lastAgentRequest-s7" it is "s7"; with no "-", indexOf gives -1 and the
						// whole key is used.
						String siteId = key.substring(key.indexOf("-") + 1);
						// With no beacon time recorded for the site, both values stay 0. The
						// beacon-age test then cannot mark the site inactive, and the timestamp
						// shows the epoch.
						if(beaconInfoMap != null && beaconInfoMap.containsKey(siteId)) {
							rumMonLastbeaconRcvdSysTime = beaconInfoMap.get(siteId);
							rumMonLastbeaconRcvdTime = (currentSysTime - rumMonLastbeaconRcvdSysTime)/(1000);
						}
						String rumMonTimeStamp = new Date(rumMonLastbeaconRcvdSysTime).toString();
						// Every id found in the properties is recorded, even one missing from the
						// managed map. Such a site goes into neither list, but it is also kept out
						// of the sweep below.
						rummonSites.add(siteId);
						HashMap<String, String> siteDetails;
						if (sitesDataMap.containsKey(siteId)) {
							siteDetails = sitesDataMap.get(siteId);
							// Both tests use strict greater-than. With a limit of 300, a diff of
							// 300 is still active and 301 is inactive.
							if ((diff > configuredTimeForInactive) || (rumMonLastbeaconRcvdTime > rumMonTime)) {
								inActiveSites = setInactiveSiteIds(inActiveSites, siteDetails,rumMonTimeStamp);
								inActiveCount++;
							} else {
								activeSites = setActiveSiteIds(activeSites, siteDetails,rumMonTimeStamp);
								activeCount++;
							}
						}
					}
				}
				if (sitesDataMap != null && sitesDataMap.size() > 0) {
					// Managed sites never seen in the properties are counted inactive, with a null
					// last-beacon time.
					for (String siteId : sitesDataMap.keySet()) {
						if (!rummonSites.contains(siteId)) {
							HashMap<String, String> inactiveSitesDetails = sitesDataMap.get(siteId);
							inActiveSites = setInactiveSiteIds(inActiveSites, inactiveSitesDetails,null);
							inActiveCount++;
						}
					}
				}
				JSONObject sitesInfoJObj = new JSONObject();
				sitesInfoJObj.put("activeSiteIdsDataAList", activeSites);
				sitesInfoJObj.put("inactiveSiteIdsDataAList", inActiveSites);
				sitesInfoJObj.put("inactiveSiteIdsCount", inActiveCount);
				sitesInfoJObj.put("activeSiteIdsCount", activeCount);
				sitesInfoJObj.put("configuredSiteIdsCount", configuredCount);
				jsonObj.put("status", "success");
				jsonObj.put("data", sitesInfoJObj);
			} else {
				jsonObj.put("status", "fail");
				jsonObj.put("message", "sites details not available yet!");
			}
			logger.debug("[RUMMonServlet][getRUMSitesInfo] status and sites data/message :{}", jsonObj);
		} catch (Exception e) {
			jsonObj.put("status", "error");
			jsonObj.put("message", "Something went wrong while getting sites details");
			logger.error("[RUMMonServlet][getRUMSitesInfo] Exception occured while setting active and inactive sites data: {}", e);
		}
		return jsonObj;
	}

	/**
	 * Copies the site details into a new map before adding "lastBcnRcvedTime", so the handler's
	 * own map is not modified. It returns the same list it appended to.
	 */
	private ArrayList<HashMap<String, String>> setInactiveSiteIds(ArrayList<HashMap<String, String>> inActiveSites,
			HashMap<String, String> inactiveSitesDetails, String rumMonTimeStamp) {
		HashMap<String, String> inactiveSitesLastHour = new HashMap<String, String>();
		inactiveSitesLastHour.putAll(inactiveSitesDetails);
		inactiveSitesLastHour.put("lastBcnRcvedTime", rumMonTimeStamp);
		inActiveSites.add(inactiveSitesLastHour);
		return inActiveSites;
	}

	/**
	 * Same as setInactiveSiteIds for the active list. The copy keeps the handler's site map free
	 * of the added timestamp.
	 */
	private ArrayList<HashMap<String, String>> setActiveSiteIds(ArrayList<HashMap<String, String>> activeSites,
			HashMap<String, String> siteDetails,String rumMonTimeStamp) {
		HashMap<String, String> activeSiteInfo = new HashMap<String, String>();
		activeSiteInfo.putAll(siteDetails);
		activeSiteInfo.put("lastBcnRcvedTime", rumMonTimeStamp);
		activeSites.add(activeSiteInfo);
		return activeSites;
	}
	
	/**
	 * Reads only indexes 0 to 4: requests, failed, executing time, ignored and discarded. The rate
	 * is executing time per request, and each percentage is relative to requests, all 0 when there
	 * are no requests. Example: 200 requests, 5 failed and 1000 time give a rate of 5.0 and 2.5
	 * failed percent. Being synchronized, it shares the instance lock with getRMDMetric, so the
	 * formatter is used by one thread at a time.
	 */
	private synchronized JSONObject getRDRMetric(long[] metrics) { // the formatter is shared
		JSONObject agentInfo = new JSONObject();
		try {
			double nornw = metrics[0];
			double nofw = metrics[1];
			double rew = metrics[2];
			double ignorew = metrics[3];
			double discarw = metrics[4];
			double aprw = 0.0d;
			if (nornw > 0) // average processing time per request
			{
				aprw = rew / nornw;
			}
			double fper = 0.0d;
			if (nofw > 0 && nornw > 0) // failed requests percentage
			{
				fper = (nofw / nornw) * 100;
			}
			double ignper = 0.0d;
			double discarper = 0.0d;
			if (nornw > 0) // % of ignored and discarded requests
			{
				if (ignorew > 0) // ignored requests percentage
				{
					ignper = (ignorew / nornw) * 100;
				}
				if (discarw > 0) // discarded requests percentage
				{
					discarper = (discarw / nornw) * 100;
				}
			}

			agentInfo.put("numberOfReqs", Double.valueOf(doubleFormate.format(nornw)));
			agentInfo.put("reqsProcessingRate", Double.valueOf(doubleFormate.format(aprw)));
			agentInfo.put("numberOfFailedReqs", Double.valueOf(doubleFormate.format(nofw)));
			agentInfo.put("failedReqsPercent", Double.valueOf(doubleFormate.format(fper)));
			agentInfo.put("ignoredReqs", Double.valueOf(doubleFormate.format(ignorew)));
			agentInfo.put("ignoredReqsPercent", Double.valueOf(doubleFormate.format(ignper)));
			agentInfo.put("discardedReqs", Double.valueOf(doubleFormate.format(discarw)));
			agentInfo.put("discardedReqsPercent", Double.valueOf(doubleFormate.format(discarper)));
		} catch (Exception e) {
			// After a failure the object keeps only the entries put before it.
			logger.error("[RUMMonServlet][getRDRMetric] Exception occured while putting RumDataReceiver monitoring details into JSONObj: ", e);
		}
		return agentInfo;
	}
	
	/**
	 * Reads only index 0 (requests) and index 1 (failed). The cast to double before dividing
	 * avoids integer division: 3 failed of 8 gives 37.5 rather than 0.
	 */
	private synchronized JSONObject getRMDMetric(long[] metrics) {
		JSONObject agentInfo = new JSONObject();
		try {
			long nornw = metrics[0];
			long nofw = metrics[1];
			double fper = 0.0d;
			if (nofw > 0 && nornw > 0) // failed requests percentage
			{
				fper = ((double) nofw / nornw) * 100;
			}
			agentInfo.put("numberOfReqs", Double.valueOf(doubleFormate.format(nornw)));
			agentInfo.put("numberOfFailedReqs", Double.valueOf(doubleFormate.format(nofw)));
			agentInfo.put("failedReqsPercent", Double.valueOf(doubleFormate.format(fper)));
		} catch (Exception e) {
			logger.error("[RUMMonServlet][getRMDMetric] Exception occured while putting RumMeasureData monitoring details into JSONObj: ", e);
		}
		return agentInfo;
	}
	
	
	/**
	 * Walks the agents in the static lastAgentPollTimeMap. An agent with a metric bean reports
	 * that bean's counts and failure reasons. An agent without one is dropped from the map once
	 * its last poll is older than the threshold; otherwise it reports a fresh bean's values. A
	 * "Summary" entry adds up every reported agent.
	 */
	private JSONObject getRmdMonitorData() {
		JSONObject jsonObj = new JSONObject();
		JSONObject AgentDataJObj = new JSONObject();
		try {
			RumMetricHandler rumMetricHandlerInstance = RumMetricHandler.getInstance();
			HashMap<String,RMDMetricBean> rumMeasureData = (HashMap<String, RMDMetricBean>) rumMetricHandlerInstance.getRumMeasureData();
			ConcurrentHashMap<String, Long> lastAgentPollTimeMap = RumMeasureData.lastAgentPollTimeMap;
			if (lastAgentPollTimeMap != null && lastAgentPollTimeMap.size() > 0) {
				long[] summaryRmd = new long[2];
				HashMap<String,Integer> summaryFailedReqReason = new HashMap<String, Integer>();
				for (String agent : lastAgentPollTimeMap.keySet()) {
					// The measure-data map comes from the handler. If it is null, this call throws
					// and the report ends with status "error".
					if (rumMeasureData.containsKey(agent)) {
						RMDMetricBean hm = rumMeasureData.get(agent);
						long[] rmd = new long[2];
						rmd[0] = hm.getNumberOfReqs();
						rmd[1] = hm.getNumberOfFailedReqs(); 
						for (int index = 0; index < summaryRmd.length; index++) {
							summaryRmd[index] += rmd[index];
						}
						// update summary failed request reason Info into summaryFailedReqReason hashmap
						summaryFailedReqReason = updateFailedReqsCauses(summaryFailedReqReason, hm.getExceptionMessageCount());
						JSONObject rmdInfo = getRMDMetric(rmd); //creating rmd info
						rmdInfo.put("Failed_reqs_reason", hm.getExceptionMessageCount());
						if (AgentDataJObj.containsKey(agent)) // Agent data JSONOBject contains agent key or not
						{
							JSONObject insideAgentJobj = (JSONObject) AgentDataJObj.get(agent);
							insideAgentJobj.put("rmd", rmdInfo); // insering the rmdInfo data agent.rmd object
						} else {
							// add agent in Agent data JSONObject : agent : {rmd: { metric_data }}
							JSONObject rumCollectionAgentObj = new JSONObject();
							rumCollectionAgentObj.put("rmd", rmdInfo);
							AgentDataJObj.put(agent, rumCollectionAgentObj);
						}
					}else {
						long lastRequestReceivedAt = lastAgentPollTimeMap.get(agent);
						long now = System.currentTimeMillis();
						if( (now - lastRequestReceivedAt) > agentRmdMonitoringThreshold){
							// Removing while iterating is allowed because ConcurrentHashMap
							// iterators are weakly consistent. The removal also drops the agent
							// from every later report, not just this one.
							RumMeasureData.lastAgentPollTimeMap.remove(agent);
							continue;
						}
						createJSON:{
							// The fresh bean's counts are added to the summary too, so a silent
							// agent still within the threshold affects the totals.
							RMDMetricBean tempObj = new RMDMetricBean();
							long rmd[] = new long[2];
							rmd[0] =tempObj.getNumberOfReqs();
							rmd[1] = tempObj.getNumberOfFailedReqs(); 
							for (int i = 0; i < summaryRmd.length; i++) {
								summaryRmd[i] += rmd[i];
							}
							JSONObject rmdInfo =getRMDMetric(rmd);
							rmdInfo.put("Failed_reqs_reason", tempObj.getExceptionMessageCount());
							if (AgentDataJObj.containsKey(agent)) // Agent data JSONOBject contains agent key or not
							{
								JSONObject insideAgentJobj = (JSONObject) AgentDataJObj.get(agent);
								insideAgentJobj.put("rmd", rmdInfo); // insering the rmdInfo data agent.rmd object
							} else {
								// add agent in Agent data JSONObject : agent : {rmd: { metric_data }}
								JSONObject rumCollectionAgentObj = new JSONObject();
								rumCollectionAgentObj.put("rmd", rmdInfo);
								AgentDataJObj.put(agent, rumCollectionAgentObj);
							}
						}	
					}
				}
				// Built whenever the poll map was non-empty, even if every agent was removed. In
				// that case "Summary" alone makes the data non-empty and the status "success".
				JSONObject rmdAllAgentInfo = getRMDMetric(summaryRmd);
				rmdAllAgentInfo.put("Failed_reqs_reason", summaryFailedReqReason);
				if(AgentDataJObj.containsKey("Summary")) {
					JSONObject rumCollectionSummaryJObj = (JSONObject)AgentDataJObj.get("Summary");
					rumCollectionSummaryJObj.put("rmd", rmdAllAgentInfo);
				}else {
					JSONObject rumCollectionSummary = new JSONObject();
					rumCollectionSummary.put("rmd", rmdAllAgentInfo);
					AgentDataJObj.put("Summary", rumCollectionSummary);
				}
			}
			if (AgentDataJObj != null && AgentDataJObj.size() > 0) {
				jsonObj.put("data", AgentDataJObj);
				jsonObj.put("status", "success");
			} 
			else {
				jsonObj.put("status", "fail");
				jsonObj.put("message", "currently no sites running");
			}
			logger.debug("[RUMMonServlet][getRmdAndRdrMonitorData] status and RDR and RMD data/message :{}", jsonObj);
		} catch (Exception e) {
			jsonObj.put("status", "error");
			jsonObj.put("message", "Something went wrong while getting RumDataReceiver and RumMeasureData monitoring details ");
			logger.error("[RUMMonServlet][getRmdAndRdrMonitorData] Exception while getting RumDataReceiver and RumMeasureData monitoring details occured: {}", e);
		}
		logger.debug("RmdDataAndStatusJObj: {}",jsonObj);
		return jsonObj;
	}

	/**
	 * Adds each message's count into the summary map and returns the same map. Example: a summary
	 * {"timeout":2} merged with {"timeout":3,"parse":1} becomes {"timeout":5,"parse":1}.
	 */
	private HashMap<String, Integer> updateFailedReqsCauses(HashMap<String, Integer> summaryExceptionMessageCount, HashMap<String, Integer> exceptionMessageCount) {
		for(String message : exceptionMessageCount.keySet()) {
			if(summaryExceptionMessageCount.containsKey(message)) {
				int updateValue = summaryExceptionMessageCount.get(message);
				updateValue += exceptionMessageCount.get(message);
				summaryExceptionMessageCount.put(message, updateValue);
			}else {
				summaryExceptionMessageCount.put(message, exceptionMessageCount.get(message));
			}
		}
		return summaryExceptionMessageCount;
	}

	/**
	 * Fills an 11-slot counter array per site; updateIgnoredBeaconHashMap and
	 * updateFailedBeaconHashMap read the same slots. Each site gets its metrics plus ignored and
	 * discarded breakdowns. A "Summary" entry sums all sites, adds the collector-wide queue-full
	 * and HTTP-test discards, and adds a failed-beacon breakdown. An empty or null receiver map
	 * gives status "fail".
	 */
	private JSONObject getRdrMonitorData() {
		JSONObject jsonObj = new JSONObject();
		JSONObject RumCollectionDataJObj = new JSONObject();
		try {
			RumMetricHandler rumMetricHandlerInstance = RumMetricHandler.getInstance();
			HashMap<String,RDRMetricBean> rumDataRcvrData = (HashMap<String, RDRMetricBean>) rumMetricHandlerInstance.getRumDataRcvrData();
			if (rumDataRcvrData != null && rumDataRcvrData.size() > 0) {
				long[] summaryRdr = new long[11];
				Iterator<String> agents = rumDataRcvrData.keySet().iterator();
				// These three counters are collector-wide, not per site. They are read once,
				// before the loop, and used only in the summary.
				long updateDiscardedBeaconsDueToFullQueueCount = BeaconProcessorExecutorPool.getdiscardedBeaconsDueToQueueFull();
				long updateHttpTestBeaconsCount     = RumDataReceiver.getHttpTestCount();
				double updateHighRequestRateCounter = Utility.getUtilityInstance().getHighContinousRequestCount();
				while (agents.hasNext()) {
					HashMap<String, Long> discardedBeaconHashMap = new HashMap<String, Long>();
					String siteId = agents.next();
					RDRMetricBean hm = rumDataRcvrData.get(siteId);
					long[] rdr = new long[11];
					rdr[0] = hm.getNumberOfReqs();
					rdr[1] = hm.getNumberOfFailedReqs();
					rdr[2] = hm.getReqsExecutingTime();
					rdr[3] = hm.getIgnoredReqs();
					rdr[4] = hm.getDiscardedReqs();
					rdr[5] = hm.getFilterURLReqsIgnored().longValue();
					rdr[6] = hm.getPageTypeReqsIgnored().longValue();
					rdr[7] = hm.getReqsIgnoredOnHighPlt().longValue();
					rdr[8] = hm.getReqsFailedDueToBeaconParams().longValue();
					rdr[9] = hm.getReqsFailedDueToJsonParser().longValue();
					rdr[10] = hm.getReqsFailedDueToJsonNode().longValue();
					for (int index = 0; index < summaryRdr.length; index++) {
						summaryRdr[index] += rdr[index];
					}
					JSONObject rdrInfo = getRDRMetric(rdr);
					HashMap<String, Long> ignoredBeaconHashMap = updateIgnoredBeaconHashMap(rdr);
					// Per site, every discarded request is reported as an invalid measurement; the
					// other discard causes appear only in the summary.
					if (hm.getDiscardedReqs() > 0) {
						discardedBeaconHashMap.put("Beacons discarded due to invalid measurements", hm.getDiscardedReqs());
					}
					rdrInfo.put("ignoredBeaconHashMap", ignoredBeaconHashMap);
					rdrInfo.put("discardedBeaconHashMap", discardedBeaconHashMap);
					JSONObject rumCollectionAgentObj = new JSONObject();
					rumCollectionAgentObj.put("rdr", rdrInfo);
					RumCollectionDataJObj.put(siteId, rumCollectionAgentObj);
				}
				// Must run before the summary metrics so the discarded percentage includes these
				// causes. Example: per-site discards of 4, 3 queue-full and 2 HTTP-test give 9
				// discarded.
				summaryRdr[4] += updateDiscardedBeaconsDueToFullQueueCount + updateHttpTestBeaconsCount;
				JSONObject rdrAllAgentInfo = getRDRMetric(summaryRdr);
				HashMap<String, Long> ignoredBeaconHashMap = updateIgnoredBeaconHashMap(summaryRdr);
				HashMap<String, Long> failedBeaconHashMap  = updateFailedBeaconHashMap(summaryRdr);
				HashMap<String, Long> discardedBeaconHashMap = new HashMap<String, Long>();
				if (summaryRdr[4] > 0) {
					if (updateDiscardedBeaconsDueToFullQueueCount > 0) {
						discardedBeaconHashMap.put("Beacons discarded due to beacon queue being full", updateDiscardedBeaconsDueToFullQueueCount);
					}					
					if (updateHttpTestBeaconsCount > 0) {
						discardedBeaconHashMap.put("HttpTest Beacons", updateHttpTestBeaconsCount);
					}
					// The remainder is the per-site discard total. In the example above that is 9
					// - 3 - 2 = 4 invalid-measurement beacons.
					if (summaryRdr[4]-updateDiscardedBeaconsDueToFullQueueCount-updateHttpTestBeaconsCount > 0) {
						discardedBeaconHashMap.put("Beacons discarded due to invalid measurement values", summaryRdr[4]-updateDiscardedBeaconsDueToFullQueueCount-updateHttpTestBeaconsCount);
					}
				}
				rdrAllAgentInfo.put("ignoredBeaconHashMap", ignoredBeaconHashMap);
				rdrAllAgentInfo.put("failedBeaconHashMap", failedBeaconHashMap);
				rdrAllAgentInfo.put("discardedBeaconHashMap", discardedBeaconHashMap);
				rdrAllAgentInfo.put("rapidRequests", updateHighRequestRateCounter);
				rdrAllAgentInfo.put("httpTestRequests", updateHttpTestBeaconsCount);
				rdrAllAgentInfo.put("beaconsDiscardedDueToFullQueue", updateDiscardedBeaconsDueToFullQueueCount);
				JSONObject summaryJObj = new JSONObject();
				summaryJObj.put("rdr", rdrAllAgentInfo);
				RumCollectionDataJObj.put("Summary", summaryJObj);
			}
			if (RumCollectionDataJObj != null && RumCollectionDataJObj.size() > 0) {
				jsonObj.put("data", RumCollectionDataJObj);
				jsonObj.put("status", "success");
			} else {
				jsonObj.put("status", "fail");
				jsonObj.put("message", "currently no sites running");
			}
			logger.debug("[RUMMonServlet][getRmdAndRdrMonitorData] status and RDR and RMD data/message :{}", jsonObj);
		} catch (Exception e) {
			jsonObj.put("status", "error");
			jsonObj.put("message", "Something went wrong while getting RumDataReceiver and RumMeasureData monitoring details ");
			logger.error("[RUMMonServlet][getRmdAndRdrMonitorData] Exception while getting RumDataReceiver and RumMeasureData monitoring details occured: {}", e);
		}
		logger.debug("rdrRmdDataAndStatusJObj: {}",jsonObj);
		return jsonObj;
	}

	/**
	 * Adds only causes with a positive count, so a site with none gets an empty map. Index 5 is
	 * exclusion-URL matches, 6 page-type exclusions and 7 high page load time.
	 */
	private HashMap<String, Long> updateIgnoredBeaconHashMap(long[] rdr) {
		HashMap<String, Long> ignoredBeaconHashMap = new HashMap<String, Long>();
		try {
			// indexes follow the rdr array filled in getRdrMonitorData
			if (rdr[5] > 0) {
				ignoredBeaconHashMap.put("Beacons ignored due to match found in exclusion URL list", rdr[5]);
			}
			if (rdr[6] > 0) { 
				ignoredBeaconHashMap.put("Beacons ignored due to match found in  page type exclusion", rdr[6]);
			}
			if (rdr[7] > 0) {
				ignoredBeaconHashMap.put("Beacons ignored due to abnormally high Page Load Time", rdr[7]);
			}
		} catch (Exception e) {
			// An array shorter than 8 slots ends up here, and whatever was added before is still
			// returned.
			logger.error("[RUMMonServlet][updateIgnoredBeaconHashMap] Exception while getting generating Ignored Beacons HashMap {}",e);
		}
		return ignoredBeaconHashMap;
	}

	/**
	 * Index 8 counts payload failures, 9 JSON parser failures and 10 null JSON nodes. As with the
	 * ignored map, zero counts are left out.
	 */
	private HashMap<String, Long> updateFailedBeaconHashMap(long[] rdr) {
		HashMap<String, Long> failedBeaconHashMap = new HashMap<String, Long>();
		try {
			// indexes follow the rdr array filled in getRdrMonitorData
			if(rdr[8] >0) {
				failedBeaconHashMap.put("Beacons failed due to input payload being either null or error encountered in payload parsing", rdr[8]);
			}
			if(rdr[9] >0) {
				failedBeaconHashMap.put("Beacons failed due to JSON Parser being either null or encountered parsing error", rdr[9]);
			}
			if(rdr[10] >0) {
			failedBeaconHashMap.put("Beacons failed due to JSON Node being null", rdr[10]);
			}

		} catch (Exception e) {
			logger.error("[RUMMonServlet][updateIgnoredBeaconHashMap] Exception while getting generating Ignored Beacons HashMap {}",e);
		}
		return failedBeaconHashMap;
	}
}
