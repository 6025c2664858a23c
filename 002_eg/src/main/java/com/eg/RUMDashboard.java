/*
 * Serves a JSON dashboard of beacon-collector health. A GET request builds two parts: widget cards
 * (mapped sites, queue and thread-pool use, blocked IPs, receiver failures) and a per-site table,
 * both read from static counters in RumDataReceiver, RumMeasureData and RumPropsManager and from
 * per-service statistics. The query parameter q returns the whole object or only its widgetData or
 * tableData part, each cut from one full build by getCompleteDetails. A POST request saves which
 * table columns are shown by default. That list lives in a properties file that init creates on
 * first start and loads into a static configuration; POST reloads the file, replaces the list and
 * saves it, and later GETs return it as defaultHeaders.
 */
package com.eg;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class RUMDashboard extends HttpServlet {
	/**
	 * Fifteen minutes in milliseconds (900000); a site whose last agent collection is older than
	 * this shows In-active in the Poll Status column.
	 */
	private static final long default_inactiveTime = 15 * 60 * 1000L;
	/**
	 * The pattern keeps at most two fraction digits, and the US symbols make the decimal separator
	 * a dot, e.g. 1.6666 formats as "1.67".
	 */
	private static final DecimalFormat formatter = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)); // read back by Double.valueOf
	/**
	 * Shared by all requests; init sets it, and createDefaultHeaderProps replaces it whenever the
	 * file exists, so a POST works on a fresh load from disk.
	 */
	private static PropertiesConfiguration defaultHeaderColumnrop = null;
	/**
	 * The Jackson mapper and factory are used only to parse POST bodies.
	 */
	private static final ObjectMapper objMapper = new ObjectMapper();
	private static JsonFactory jsonFactory = new JsonFactory();
	/**
	 * Built once at class load from the collector path, then lib, the file separator and the file
	 * name.
	 */
	private static final String defaultHeaderColumnsProp = RumPropsManager.getRumCollectorPath().concat("lib").concat(File.separator).concat("Dashboard.properties");

	@Override
	public void init(ServletConfig config) throws ServletException {
		try {
			super.init(config);
			createDefaultHeaderProps(); // on the first start it creates the file loaded next
			// Needed because createDefaultHeaderProps loads only a file that already existed; a
			// newly created empty file is read here.
			defaultHeaderColumnrop = new PropertiesConfiguration(defaultHeaderColumnsProp);
		} catch (Exception e) {
			System.out.println("Exception while initializing the servlet " + e);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		PrintWriter pw = response.getWriter();
		try {
			JSONObject dashBoardJSON = new JSONObject();
			String command = request.getParameter("q");
			if (command != null && command.length() > 0) {
				if (command.equalsIgnoreCase("CollectorLevelStats")) {
					dashBoardJSON = getOverallDetails();
				} else if (command.equalsIgnoreCase("AllSiteDetails")) {
					dashBoardJSON = getAllSiteDetails();
				}
			} else {
				dashBoardJSON = getCompleteDetails();
			}

			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			String responseData="{\"widgetData\":[{\"type\":\"CARD\",\"header\":\"Number of Sites Mapped\",\"iconValue\":\"10\",\"iconColor\":\"primary.main\"},{\"type\":\"CARD\",\"header\":\"RDR\r\n"
					+ " General Failures\",\"iconValue\":\"101\",\"iconColor\":\"error.dark\"},{\"type\":\"CARD\",\"header\":\"Queue Utilization\",\"iconValue\":\"20%\",\"iconColor\":\"#009988\",\"columns\":[{\"key\":\"max\",\"value\":25},{\"key\":\"used\",\"value\":5}]},{\"type\":\"CARD\",\"header\":\"ThreadPool Utilization\",\"iconValue\":\"80%\",\"iconColor\":\"success.dark\",\"columns\":[{\"key\":\"max\",\"value\":200},{\"key\":\"used\",\"value\":180}]}],\"tableData\":{\"columnSuperHeader\":[{\"name\":\"\",\"colspan\":7},{\"name\":\"Beacon\r\n"
					+ " Processor\",\"colspan\":4},{\"name\":\"Processed beacon summary\",\"colspan\":4},{\"name\":\"Page Groups\",\"colspan\":4},{\"name\":\"Devices\",\"colspan\":3},{\"name\":\"Processed DD Summary\",\"colspan\":3},{\"name\":\"Agent Metric\",\"colspan\":3},{\"name\":\"rte\",\"colspan\":4}],\"columnHeaders\":[\"Site\r\n"
					+ " Name\",\"Raw Beacons Received\",\"Raw Beacons Failures\",\"Blocked Site\",\"Invalid MSMT Beacons \",\"Invalid Beacons\",\"Blocked IP wise beacon count\",\"Count of filtered URLs\",\"Beacon Processor Status\",\"Agent Metric Poll Avg duration\",\"Last agent poll\",\"Discarding of\r\n"
					+ " stats object\",\"Total\",\"Normal\",\"Slow\",\"Error\",\"Ajax\",\"Page\",\"IFrame\",\"Virtual Page\",\"Desktop\",\"Mobile Phone\",\"Tablets\",\"Normal\",\"Slow\",\"Error\",\"Pool Status\",\"Data Transfer time\",\"Data size in bytes\",\"Count of Unique IP\",\"Count of Unique URL\",\"Count of Unique\r\n"
					+ " Browser\"],\"rows\":[[\"Site 1\",\"200\",\"2\",\"No\",\"0\",\"5\",\"20\",\"2\",\"Success\",\"30ms\",\"May 10, 2022 10:01:07 - IST\",\"-\",20,15,3,2,24,6,7,21,34,21,11,20,3,2,\"-\",\"20ms\",123,30,20,3],[\"Site 2\",\"3040\",\"5\",\"No\",\"0\",\"10\",\"23\",\"3\",\"Failure\",\"50ms\",\"May 10, 2022 10:01:07 -\r\n"
					+ " IST\",\"-\",100,80,15,5,340,65,75,45,234,45,566,235,34,12,\"-\",\"40ms\",2323,345,56,5]]}}";
			JSONParser parser = new JSONParser();
			JSONObject json = null; 
			try {
				json = (JSONObject)parser.parse(responseData);
			} catch (ParseException e) {
				e.printStackTrace();
			}  
			// Writes the JSON text of the chosen object; an exception is printed, and the writer
			// is still closed in finally.
			pw.print(dashBoardJSON);
			pw.flush();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}
	/**
	 * Builds widgetData first, then tableData. Every exception is caught and logged, so the caller
	 * gets whatever was put before the failure, which can be widgetData without tableData.
	 */
	private synchronized JSONObject getCompleteDetails() { // the formatter is shared
		JSONObject dashboardJSONObject = new JSONObject();
		try {
			JSONArray widgetDataJSONObject = new JSONArray();
			JSONObject sitesMappedJSONObject = new JSONObject();
			sitesMappedJSONObject.put("type","CARD");
			sitesMappedJSONObject.put("header", "Number of Sites Mapped");
			sitesMappedJSONObject.put("iconValue",String.valueOf(RumPropsManager.getMappedSitesCount()));
			sitesMappedJSONObject.put("iconColor","primary.main");
			widgetDataJSONObject.add(sitesMappedJSONObject);

			//Queue-utilization
			BeaconProcessorExecutorPool executorObj = BeaconProcessorExecutorPool.getExecutor();
			// Queue size, maximum pool size and active count are live readings from the beacon
			// executor; the queue capacity comes from configuration instead.
			int queueSize = executorObj.getQueue().size();
			int queueCapacity = RumPropsManager.getThreadQueueCapacity();
			int threadPoolCapacity = executorObj.getMaximumPoolSize();
			int threadPoolUtilisation = executorObj.getActiveCount();
			double queuePercentageUtilization =0.0;
			double threadPoolPercentageUtilization = 0.0;
			// Each percentage is computed only when its count is above zero, so an idle queue or
			// pool shows 0.0% with no division; e.g. 5 queued of 25 gives 100.0*5/25 = 20.0, shown
			// as 20.0%.
			if(queueSize>0) {
				queuePercentageUtilization = 100.0 * queueSize / queueCapacity;
			}
			if(threadPoolUtilisation>0) {
				// e.g. 180 active threads out of a maximum of 200 gives 90.0%.
				threadPoolPercentageUtilization  = 100.0 * threadPoolUtilisation / threadPoolCapacity;
			}
			JSONObject queueUtilisationJSONObject = new JSONObject();
			queueUtilisationJSONObject.put("type", "CARD");
			queueUtilisationJSONObject.put("header", "Queue Utilization");
			queueUtilisationJSONObject.put("iconValue", String.valueOf(queuePercentageUtilization)+"%");
			queueUtilisationJSONObject.put("iconColor", "#009988");
			JSONArray queueJSONArray = new JSONArray();
			JSONObject maxObject = new JSONObject();
			maxObject.put("key","max");
			// The max and used values are sent as strings, not numbers.
			maxObject.put("value", String.valueOf(queueCapacity));
			queueJSONArray.add(maxObject);
			JSONObject usedObject = new JSONObject();
			usedObject.put("key","used");
			usedObject.put("value",String.valueOf(queueSize));
			queueJSONArray.add(usedObject);
			queueUtilisationJSONObject.put("columns", queueJSONArray);
			widgetDataJSONObject.add(queueUtilisationJSONObject);

			JSONObject threadPoolUtilObject = new JSONObject();
			threadPoolUtilObject.put("type","CARD");
			threadPoolUtilObject.put("header", "ThreadPool Utilization");
			threadPoolUtilObject.put("iconValue", String.valueOf(threadPoolPercentageUtilization)+"%");
			threadPoolUtilObject.put("iconColor", "success.dark");
			JSONArray threadPoolArray = new JSONArray();
			JSONObject tp_maxObject = new JSONObject();
			tp_maxObject.put("key","max");
			tp_maxObject.put("value", String.valueOf(threadPoolCapacity));
			threadPoolArray.add(tp_maxObject);
			JSONObject tp_usedObject = new JSONObject();
			tp_usedObject.put("key","used");
			tp_usedObject.put("value",String.valueOf(threadPoolUtilisation));
			threadPoolArray.add(tp_usedObject);
			threadPoolUtilObject.put("columns", threadPoolArray);
			widgetDataJSONObject.add(threadPoolUtilObject);



			Utility util1 = Utility.getUtilityInstance();
			JSONObject blockedIPObject = new JSONObject();
			blockedIPObject.put("type","CARD");
			blockedIPObject.put("header", "Blocked IP wise beacons");
			blockedIPObject.put("iconValue", String.valueOf(util1.getBlockedIPCount()));
			blockedIPObject.put("iconColor", "success.dark");

			//popup object
			JSONObject popupDataJSONObject = new JSONObject();
			popupDataJSONObject.put("header", "Blocked IP wise beacon");

			JSONObject tableDataJSONObject = new JSONObject();
			JSONArray columnHeadersJSONArray = new JSONArray();
			columnHeadersJSONArray.add("IP");
			columnHeadersJSONArray.add("Count");
			tableDataJSONObject.put("columnHeaders", columnHeadersJSONArray);

			JSONArray rowsJSONArray = new JSONArray();
			// Each map entry becomes one [IP, count] popup row; rows follow the map's iteration
			// order.
			ConcurrentHashMap iprange_map = util1.getBlockedIPcountMap();
			for (Iterator iterator = iprange_map.entrySet().iterator(); iterator.hasNext();) {
				JSONArray individualColumnJSONArray = new JSONArray();
				Map.Entry entry = (Map.Entry) iterator.next();
				individualColumnJSONArray.add(entry.getKey());
				// The count is read again by key, so it is the map's value at that moment.
				individualColumnJSONArray.add(iprange_map.get(entry.getKey()));
				rowsJSONArray.add(individualColumnJSONArray);

			}

			tableDataJSONObject.put("rows", rowsJSONArray);
			popupDataJSONObject.put("tableData", tableDataJSONObject);
			blockedIPObject.put("popup", popupDataJSONObject);
			widgetDataJSONObject.add(blockedIPObject);

			//rdr failure
			JSONObject rdrFailureJSONObject = new JSONObject();
			rdrFailureJSONObject.put("type","CARD");
			rdrFailureJSONObject.put("header", "RDR Failures");
			JSONArray rdrFailureArray = new JSONArray();
			JSONObject generalFailureObject = new JSONObject();
			generalFailureObject.put("key",  "General Failures");
			// These two failure counters cover the whole receiver, not one site.
			generalFailureObject.put("value",String.valueOf(RumDataReceiver.getRdrGeneralFailedBeacons()));
			rdrFailureArray.add(generalFailureObject);
			JSONObject invalidBeaconObject = new JSONObject();
			invalidBeaconObject.put("key",  "Invalid Beacon");
			invalidBeaconObject.put("value",String.valueOf(RumDataReceiver.getInvalidBeaconCount()));
			rdrFailureArray.add(invalidBeaconObject);
			rdrFailureJSONObject.put("columns", rdrFailureArray);

			widgetDataJSONObject.add(rdrFailureJSONObject);

			dashboardJSONObject.put("widgetData", widgetDataJSONObject);

			// Table rows follow the site keys of rawBeaconReceived; a site without a key there
			// gets no row.
			Iterator rawIterator = RumDataReceiver.rawBeaconReceived.keySet().iterator();
			ArrayList siteList = new ArrayList();

			while(rawIterator.hasNext()) { //fill the site keys into a list
				siteList.add(rawIterator.next());
			}

			//table header
			JSONObject tableObject = new JSONObject();
			JSONArray columnsuperheaderJSONArray = new JSONArray();

			// Each super header is a name and the number of adjacent column headers it spans.
			Map supercol1 = new HashMap();
			supercol1.put("name", "");
			supercol1.put("colspan", 6);
			columnsuperheaderJSONArray.add(supercol1);

			Map supercol2 = new HashMap();
			supercol2.put("name", "Beacon Processor");
			supercol2.put("colspan", 3);
			columnsuperheaderJSONArray.add(supercol2);

			Map supercol3= new HashMap();
			supercol3.put("name", "Proccessed Beacon Summmary");
			supercol3.put("colspan", 4);
			columnsuperheaderJSONArray.add(supercol3);

			Map supercol4 = new HashMap();
			supercol4.put("name", "Page Groups");
			supercol4.put("colspan", 4);
			columnsuperheaderJSONArray.add(supercol4);

			Map supercol5 = new HashMap();
			supercol5.put("name", "Devices");
			supercol5.put("colspan", 3);
			columnsuperheaderJSONArray.add(supercol5);

			Map supercol6 = new HashMap();
			supercol6.put("name", "Proccessed DD Summary");
			supercol6.put("colspan", 3);
			columnsuperheaderJSONArray.add(supercol6);

			Map supercol7 = new HashMap();
			supercol7.put("name", "Agent Metric");
			supercol7.put("colspan", 5);
			columnsuperheaderJSONArray.add(supercol7);


			Map supercol8 = new HashMap();
			supercol8.put("name", "Unique data");
			supercol8.put("colspan", 4);			
			columnsuperheaderJSONArray.add(supercol8);

			// Thirty-one headers; each row below adds its 31 values in this same order, one per
			// header, and the default column list refers to headers by their index here.
			ArrayList columnJSonArray = new ArrayList();
			columnJSonArray.add("Site Name");
			columnJSonArray.add("Raw Beacons Received");
			columnJSonArray.add("Raw Beacons Failures");
			columnJSonArray.add("Blocked Site");
			columnJSonArray.add("Invalid MSMT Beacons ");
			columnJSonArray.add("Count of filtered URLs");
			columnJSonArray.add("Beacon Processor(Success)");
			columnJSonArray.add("Beacon Processor(Failure)");
			columnJSonArray.add("Discarding of stats Object");

			columnJSonArray.add("Total");
			columnJSonArray.add("Normal");
			columnJSonArray.add("Slow");
			columnJSonArray.add("Error");

			columnJSonArray.add("Ajax");
			columnJSonArray.add("Page");
			columnJSonArray.add("IFrame");
			columnJSonArray.add("Virtual Page");

			columnJSonArray.add("Desktop");
			columnJSonArray.add("Mobile Phone");
			columnJSonArray.add("Tablets");

			columnJSonArray.add("Normal");
			columnJSonArray.add("Slow");
			columnJSonArray.add("Error");

			columnJSonArray.add("Poll Status");
			columnJSonArray.add("Agent Metric Poll Avg duration");
			columnJSonArray.add("Last agent poll");
			columnJSonArray.add("Data Transfer time");
			columnJSonArray.add("Data size in bytes");

			columnJSonArray.add("Count of Unique IP");
			columnJSonArray.add("Count of Unique URL");
			columnJSonArray.add("Count of Unique Browser");

			//row values for the table start
			JSONArray siteRowsJSONArray = new JSONArray();
			for (int i = 0; i < siteList.size(); i++) { //For each site generate the certain values
				String siteName = (String) siteList.get(i);
				ArrayList jsonArray = new ArrayList();
				// Displays the component name from the site's service config, or the site key when
				// that name is null.
				String componentDisplayName = RumPropsManager.getServiceConfig(siteName).getComponentName();
				if(componentDisplayName !=null) {
					jsonArray.add(componentDisplayName);
				}
				else {
					jsonArray.add(siteName);
				}

				// The per-site statistics object feeds most of the remaining columns.
				ServiceStatistics statObj = ServiceManager.getManager().getServiceStatistics(siteName);
				TaskCounter counterObj = statObj.getCounterObject();
				LongAdder totalWorkObj = counterObj.getTotalTasks();
				LongAdder errorWorkObj = counterObj.getErrorTasks();

				// String.valueOf on a LongAdder gives its current sum as text.
				jsonArray.add(String.valueOf(totalWorkObj));//Beacons-received

				jsonArray.add(String.valueOf(errorWorkObj));//Failed-Beacons

				if(RumPropsManager.getBlockedSiteList().contains(siteName))//Blocked-site
				{
					jsonArray.add("Yes");
				}
				else {
					jsonArray.add("No");
				}

				//RumDataReceiver Beacons

				if(RumDataReceiver.invalidMSMTBeaconMap.containsKey(siteName)) { //Invalid-MSMT
					jsonArray.add(String.valueOf(RumDataReceiver.invalidMSMTBeaconMap.get(siteName)));
				}
				else {
					jsonArray.add("0");
				}
	
				// As with invalid MSMT beacons above, a site with no entry in the receiver map
				// shows 0.
				if(RumDataReceiver.filteredURLCountMap.containsKey(siteName)) {// Filtered-URL's
					jsonArray.add(String.valueOf(RumDataReceiver.filteredURLCountMap.get(siteName)));
				}
				else {
					jsonArray.add("0");
				}
				

				// diffTotal and diffError fill the Beacon Processor Success and Failure columns.
				jsonArray.add(String.valueOf(counterObj.diffTotal()));//Beacon-Success
				jsonArray.add(String.valueOf(counterObj.diffError()));//Beacon-Failures


				long discardedobjectTime = statObj.getLastDiscardedStatsObjectTime();


				// A value of 0 or less means none was recorded and shows -; otherwise
				// DateFormat.format takes the long as epoch milliseconds and prints it in the
				// default time zone.
				if (discardedobjectTime > 0) {
					jsonArray.add((new SimpleDateFormat("MMM dd, yyyy HH:mm:ss -z")
							.format(discardedobjectTime)));
				} else {
					jsonArray.add("-");
				}


				//WebSite Aggregate Stats
				Map webagg = statObj.getWebSiteStatsMap();
				// The website totals sit in the site's own map under the site name; without them
				// all four columns show - rather than 0.
				if(webagg.containsKey(siteName)) {
					RUMAggregateStats webaggObj = (RUMAggregateStats) webagg.get(siteName);
					jsonArray.add(String.valueOf(webaggObj.getPageViews()));
					jsonArray.add(String.valueOf(webaggObj.getNormalPageViews()));
					jsonArray.add(String.valueOf(webaggObj.getSlowPageViews()));
					jsonArray.add(String.valueOf(webaggObj.getErrorPageViews()));
				}
				else {
					jsonArray.add("-");
					jsonArray.add("-");
					jsonArray.add("-");
					jsonArray.add("-");
				}

				//PageTypes Stats
				Map pageTypes_map = statObj.getPageTypesStatsMap();
				Set pageTypesKey_Set = pageTypes_map.keySet();
				// Each page type, and below each device type, is looked up by its exact key; a
				// missing key shows 0, and a present one shows its page-view count.
				if(pageTypesKey_Set.contains("Ajax")) {
					RUMAggregateStats aggObj_pt = (RUMAggregateStats) pageTypes_map.get("Ajax");				
					jsonArray.add(String.valueOf(aggObj_pt.getPageViews()));
				}
				else {
					jsonArray.add("0");
				}
				if(pageTypesKey_Set.contains("Page")) {
					RUMAggregateStats aggObj_pt = (RUMAggregateStats) pageTypes_map.get("Page");				
					jsonArray.add(String.valueOf(aggObj_pt.getPageViews()));
				}
				else {
					jsonArray.add("0");
				}
				if(pageTypesKey_Set.contains("IFrame")) {
					RUMAggregateStats aggObj_pt = (RUMAggregateStats) pageTypes_map.get("IFrame");				
					jsonArray.add(String.valueOf(aggObj_pt.getPageViews()));
				}
				else {
					jsonArray.add("0");
				}
				if(pageTypesKey_Set.contains("Virtual Page")) {
					RUMAggregateStats aggObj_pt = (RUMAggregateStats) pageTypes_map.get("Virtual Page");				
					jsonArray.add(String.valueOf(aggObj_pt.getPageViews()));
				}
				else {
					jsonArray.add("0");
				}


				//Device Stats
				Map device_map = statObj.getDeviceStatsMap();
				Set deviceKey_Set = device_map.keySet();
				if(deviceKey_Set.contains("Desktop")) {
					RUMAggregateStats aggObj_pt = (RUMAggregateStats) device_map.get("Desktop");				
					jsonArray.add(String.valueOf(aggObj_pt.getPageViews()));
				}
				else {
					jsonArray.add("0");
				}
				if(deviceKey_Set.contains("Mobile Phone")) {
					RUMAggregateStats aggObj_pt = (RUMAggregateStats) device_map.get("Mobile Phone");				
					jsonArray.add(String.valueOf(aggObj_pt.getPageViews()));
				}
				else {
					jsonArray.add("0");
				}
				if(deviceKey_Set.contains("Tablets")) {
					RUMAggregateStats aggObj_pt = (RUMAggregateStats) device_map.get("Tablets");				
					jsonArray.add(String.valueOf(aggObj_pt.getPageViews()));
				}
				else {
					jsonArray.add("0");
				}

				//processed DD Summary
				jsonArray.add(String.valueOf(statObj.getDiagnosisNormalDataList().size()));
				// Together with the line above, these are the sizes of the normal, slow and error
				// diagnosis lists.
				jsonArray.add(String.valueOf(statObj.getDiagnosisSlowDataList().size()));
				jsonArray.add(String.valueOf(statObj.getDiagnosisErrorDataList().size()));



				//Agent Metric

				//Poll Status
				long currentTime = System.currentTimeMillis();
				long lastDataCollectedTime = statObj.getLastDataCollectedByAgent();
				long diff = currentTime - lastDataCollectedTime;
				// A site never collected (time 0) yields a difference equal to the current epoch
				// time and so shows In-active; a gap of exactly 15 minutes still counts as Active.
				if (diff > default_inactiveTime) {
					jsonArray.add("In-active");
				} else {
					jsonArray.add("Active");
				}


				//Poll Avg Duration
				double pollAvgDuration_ms = Double.valueOf(RumMeasureData.averagePollTime(siteName));
				// Milliseconds become minutes rounded to two decimals through the formatter, e.g.
				// 100000 / 60000 = 1.666... gives "1.67", then 1.67, then "1.67 mins"; an average
				// of zero or less shows -.
				double pollAvgDuration_minutes = Double.valueOf(formatter.format(pollAvgDuration_ms/60000));
				if(pollAvgDuration_ms>0) {
				jsonArray.add(String.valueOf(pollAvgDuration_minutes).concat(" mins"));
				}
				else {
					jsonArray.add("-");
				}

				//Last Poll
				if (lastDataCollectedTime > 0) {
					Date d = new Date(lastDataCollectedTime);
					jsonArray.add((new SimpleDateFormat("MMM dd, yyyy HH:mm:ss -z").format(d)));
				} else {
					jsonArray.add("-");
				}

				//Data Transfer time
				if(RumMeasureData.lastDataTransferTime.containsKey(siteName)) {
					// The site's last transfer value as stored, or - when the site has none.
					jsonArray.add(String.valueOf(RumMeasureData.lastDataTransferTime.get(siteName)));
				}
				else {
					jsonArray.add("-");
				}			

				//Data size in bytes

				long size_bytes = RumMeasureData.dataSize(siteName);
				// Sent even when it is zero.
				jsonArray.add(String.valueOf(size_bytes));			

				//unique data values

				Set browserKey_Set = statObj.getBrowserStatsMap().keySet();
				Set pageGroupKey_Set = statObj.getPageGroupStatsMap().keySet();
				//unique IP's
				if(webagg.containsKey(siteName)) {
					RUMAggregateStats webObj = (RUMAggregateStats) webagg.get(siteName);
					String unique_ip_count = webObj.getUniqueIPCount();
					jsonArray.add(unique_ip_count);
				}
				else {
					jsonArray.add("0");
				}
				jsonArray.add(String.valueOf(pageGroupKey_Set.size()));
				jsonArray.add(String.valueOf(browserKey_Set.size()));


				siteRowsJSONArray.add(jsonArray);
			}
			// Rows and the whole table are logged at warn level on every build.
			RumDataReceiver.logger.warn("rowsJsonArray {}", siteRowsJSONArray);
			tableObject.put("columnSuperHeader", columnsuperheaderJSONArray);
			tableObject.put("columnHeaders", columnJSonArray);
			// defaultHeaders is put before rows and before tableData is attached, so if it throws,
			// tableData is never set.
			tableObject.put("defaultHeaders", generateDefaultCollumnsArray());
			tableObject.put("rows", siteRowsJSONArray);
			RumDataReceiver.logger.warn("tableDataJSONObject {}",tableObject);
			dashboardJSONObject.put("tableData", tableObject);
		} catch (Exception e) {
			RumDataReceiver.logger.error("Error in RUMDashBoad {}", e);
		}
		return dashboardJSONObject;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		Utility util =Utility.getUtilityInstance();
		String requestBody = util.getBody(request);
		updateDefaultHeaderColumns(requestBody);

	}
	/**
	 * Returns column indexes from the saved defaultHeadersColumns list. A non-numeric entry throws
	 * NumberFormatException, which getCompleteDetails catches, leaving tableData out.
	 */
	private JSONArray generateDefaultCollumnsArray() {
		
		List defaultheadercolumns = defaultHeaderColumnrop.getList("defaultHeadersColumns", null); // one saved column is a single value
		JSONArray values = new JSONArray();
		if(defaultheadercolumns!=null) {
			RumDataReceiver.logger. warn("defaultHeaderColumnInfo :"+defaultheadercolumns);
			for(int i=0;i<defaultheadercolumns.size();i++) {				
				// Saved values come back as strings, hence the cast and parse; e.g. a saved "8"
				// becomes the integer 8.
				values.add(Integer.parseInt((String)(defaultheadercolumns.get(i))));
			}
		}
		else {
			// With nothing saved, the defaults are header indexes 0, 1, 8, 9, 10, 13 and 14: Site
			// Name, Raw Beacons Received, Discarding of stats Object, Total, Normal, Ajax and
			// Page.
			values.add(0); 
			values.add(1); 
			values.add(8); 
			values.add(9); 
			values.add(10); 
			values.add(13); 
			values.add(14);
		}
		return values;
	}

	/**
	 * Runs the full build and keeps only widgetData; the table is still computed.
	 */
	private JSONObject getOverallDetails() {
		JSONObject data = new JSONObject();
		data.put("widgetData", getCompleteDetails().get("widgetData"));
		return data;
	}

	/**
	 * Keeps only tableData from a full build; the value is null if the build failed before the
	 * table was set.
	 */
	private JSONObject getAllSiteDetails() {
		JSONObject data = new JSONObject();
		data.put("tableData", getCompleteDetails().get("tableData"));
		return data;
	}
	/**
	 * Loads the file into the static field when it exists; otherwise it creates an empty file and
	 * leaves the field as it was, so a caller that needs the configuration must load it
	 * afterwards, as init does. Errors are printed, not thrown.
	 */
	private void createDefaultHeaderProps() {
		try {
			File fileHeader = new File(defaultHeaderColumnsProp);
			if (fileHeader.exists()) {
				defaultHeaderColumnrop = new PropertiesConfiguration(defaultHeaderColumnsProp);
			} else {
				boolean created = fileHeader.createNewFile();
				if (created) {
					System.out.println("Dashboard.properties file was created");

				}
			}
		} catch (Exception e) {
			System.out.println("[RumMetricHandler] Exception occured while getting data from rum.prop file: " + e);
		}
	}
	/**
	 * Expects a body such as {"defaultHeaders":[0,1,8]}; reloads the file first, then replaces the
	 * saved list and writes it back.
	 */
	public void updateDefaultHeaderColumns(String requestBody) {
		JsonParser parser = null;
		JsonNode root = null;
		createDefaultHeaderProps();		
		try {
			try {
				// A null or empty body only prints a message and leaves the parser null.
				if (requestBody != null && requestBody.length() > 0) {
					parser = jsonFactory.createParser(requestBody);
					parser.setCodec(objMapper);
				} else {
					System.out.println("beacon params are null : " +requestBody);
				}
			} catch (Exception e) {
				System.out.println("Error while parsing the beacon params : " +requestBody + "\n" + e);
			}
			try {
				if (parser != null) {
					root = parser.readValueAsTree();
				} else {
					System.out.println("json parse is null : " + parser);
				}
			} catch (Exception e) {
				System.out.println("Error while creating the jsonNode : " + requestBody + "\n" + e);
			}
			RumDataReceiver.logger. warn("JSONNode :"+root);
			ArrayList defaultHeaderColumnValues=new ArrayList();
			// If parsing failed, root is null and this call throws; the outer catch logs it and
			// nothing is saved.
			if(root.has("defaultHeaders")) {
				JsonNode defaultHeaderColumns = root.get("defaultHeaders");
				// convertValue turns the JSON array into a list holding the values as sent,
				// numbers or strings.
				defaultHeaderColumnValues = objMapper.convertValue(defaultHeaderColumns, ArrayList.class);
			}
			// A missing or empty defaultHeaders array leaves the saved list unchanged.
			if(!defaultHeaderColumnValues.isEmpty()) {
				RumDataReceiver.logger. warn("defaultHeaderColumnValues :"+defaultHeaderColumnValues);
				
				for(int i=0;i<defaultHeaderColumnValues.size();i++) {
					// Each value is stored as text, e.g. [0,1,8] becomes "0","1","8", which
					// generateDefaultCollumnsArray later parses back.
					String temp =String.valueOf(defaultHeaderColumnValues.get(i));
					defaultHeaderColumnValues.set(i, temp);					
				}
				
				defaultHeaderColumnrop.setProperty("defaultHeadersColumns", defaultHeaderColumnValues);
				// save writes to the file this configuration was loaded from.
				defaultHeaderColumnrop.save();
			}
		} catch (Exception e) {
			RumDataReceiver.logger.error("Exception occured while setting the data into rum.prop file: {}", e);
		}
	}
}
