/*
 * Collects RUMBeacon data for one service in two forms and hands it over to an agent in batches.
 * Each update method picks a key from one beacon dimension, such as browser, city or page group,
 * and adds the beacon's counters and timings into that key's RUMAggregateStats while holding
 * syncObject. handOverCompleteHashMap caps the largest maps, turns all eight into JsonNode maps
 * with Jackson and then swaps in empty maps, so each call returns only what arrived since the
 * previous hand-over or reset. Raw beacons kept in the diagnosis lists leave separately through
 * sendDDToAgent and sendJSDDToAgent under syncDDObject. dropAndReset discards both kinds of data
 * at once.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServiceStatistics {
    public static final Logger logger = LogbackUtils.getLogger("Task-Thread");
    /**
     * The four diagnosis lists hold raw beacons, not aggregates. They are replaced, never cleared,
     * whenever they are exported or dropped, so a reference obtained earlier from a getter keeps
     * pointing at the old list.
     */
    List<RUMBeacon> diagnosisNormalDataList = new ArrayList<>();
    List<RUMBeacon> diagnosisSlowDataList = new ArrayList<>();
    List<RUMBeacon> diagnosisErrorDataList = new ArrayList<>();
    List<RUMBeacon> diagnosisJSErrorDataList = new ArrayList<>();
    /**
     * Zero until the first hand-over or reset; reInit sets it to the current time in milliseconds
     * each time the aggregate maps are swapped.
     */
    private long lastDataCollectedByAgent = 0l;
    /**
     * These defaults are static, so the package-private static setters below change them for every
     * instance at once. defaultMaxAllowedKeys is the size limit that handOverCompleteHashMap
     * applies to the region, city and page group maps.
     */
    private static int defaultMaxDDLimit = 10;
    private static int defaultMaxAllowedKeys = 250;
    private static long defaultMaxWaitTime = 1800000L; // Max wait time is 30
    // mins
    private String serviceName;
    /**
     * Set by dropAndReset to the time of the last discard; stays zero if the data has never been
     * dropped.
     */
    private long lastDiscardedStatsObjectTime;
    /**
     * Per-instance limits, each 10 by default, changed only through the package-private setters.
     */
    int maxSlowDDLimit = 10;
    int maxErrorDDLimit = 10;
    int maxHelathyDDLimit = 10;
    /**
     * Per-instance value that starts equal to the static default; this class only stores and
     * returns it.
     */
    private long maxWaitTime = 1800000L;
    /**
     * One shared Jackson mapper converts both beacons and aggregate objects into JsonNode trees.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Each map is keyed by one dimension of a beacon and holds the running RUMAggregateStats for
     * that key. The synchronized wrapper makes single get and put calls atomic, but the update
     * methods still take syncObject because they do a get followed by a put. reInit replaces every
     * map, so these fields must be re-read rather than cached.
     */
    private Map<String, RUMAggregateStats> browserStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());
    private Map<String, RUMAggregateStats> deviceStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());
    private Map<String, RUMAggregateStats> countryStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());
    private Map<String, RUMAggregateStats> cityStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());
    private Map<String, RUMAggregateStats> regionStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());
    private Map<String, RUMAggregateStats> pageTypesStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());
    private Map<String, RUMAggregateStats> pageGroupStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());
    private Map<String, RUMAggregateStats> webSiteStatsMap = Collections.synchronizedMap(new HashMap<String, RUMAggregateStats>());
    /**
     * Built with new String so each instance gets its own lock object, distinct from the interned
     * literal. syncObject guards the aggregate maps and syncDDObject guards the diagnosis lists.
     */
    final String syncObject = new String("aggregate");
    final String syncDDObject = new String("dddata");
    private TaskCounter taskCounterObject = new TaskCounter();

    public TaskCounter getCounterObject() {
        return taskCounterObject;
    }

    /**
     * Exposes the aggregate lock so outside code can synchronize with the update methods.
     */
    public String getSyncObject() {
        return syncObject;
    }

    public ServiceStatistics(String serviceName) {
        this.serviceName = serviceName;
    }


    /**
     * Keeps only the first max entries after sorting in reverse order.
     * 
     * @param diagnosisDataList
     * @param max
     */
    void limitDiagnosisData(List diagnosisDataList, int max) {
        // Works in place on the given list. Sorting by reverse natural order needs Comparable
        // elements, otherwise Collections.sort throws ClassCastException. Removing from the end
        // down to index max avoids shifting elements: with 13 entries and max 10, indices 12, 11
        // and 10 are removed and the first 10 remain. A list at or under max is left unsorted.
        if (diagnosisDataList.size() > max) {
            Collections.sort(diagnosisDataList, Collections.reverseOrder());
            for(int i = diagnosisDataList.size() - 1; i >= max; i--) {
                diagnosisDataList.remove(i);
            }
        }
    }

    /**
     * Exports the three diagnosis lists as JSON and drops them in one step under syncDDObject, so
     * a beacon added by code locking the same object falls either into this batch or the next. The
     * returned list has exactly three elements in a fixed order, error then slow then healthy, and
     * consumers read them by position. The JS error list is not touched here.
     */
    public List sendDDToAgent() {
        ArrayList list = new ArrayList();
        synchronized (syncDDObject) {
            List<JsonNode> criticalList = convertBeaconStatsToJsonNode(diagnosisErrorDataList);
            List<JsonNode> slowList = convertBeaconStatsToJsonNode(diagnosisSlowDataList);
            List<JsonNode> healthyList = convertBeaconStatsToJsonNode(diagnosisNormalDataList);
            list.add(criticalList);
            list.add(slowList);
            list.add(healthyList);
            // dropping the collected data
            diagnosisNormalDataList = new ArrayList<RUMBeacon>();
            diagnosisSlowDataList = new ArrayList<RUMBeacon>();
            diagnosisErrorDataList = new ArrayList<RUMBeacon>();
        }
        return list;
    }

    /**
     * Converts each beacon with Jackson; add(index, ...) appends because index always equals the
     * current size. If a conversion throws, the error is logged and the beacons converted so far
     * are returned, so the caller gets a shorter list instead of an exception. An empty input
     * yields an empty list.
     */
    private List<JsonNode> convertBeaconStatsToJsonNode(List<RUMBeacon> beaconList) {
        List<JsonNode> result = new ArrayList<JsonNode>();
        try {
            for(int index = 0; index < beaconList.size(); index++) {
                RUMBeacon beacon = beaconList.get(index);
                result.add(index, objectMapper.convertValue(beacon, JsonNode.class));
            }
        } catch (Exception e) {
            logger.error("Error while converting RUMBeacon to JsonNode for DD {}", e);
        }
        return result;
    }

    /**
     * Same hand-off as sendDDToAgent for the JS error list alone. The result is a one-element list
     * holding the converted beacons, and the field then points at a new empty list.
     */
    public List sendJSDDToAgent() {
        ArrayList list = new ArrayList();
        synchronized (syncDDObject) {
            List<JsonNode> criticalList = convertBeaconStatsToJsonNode(diagnosisJSErrorDataList);
            list.add(criticalList);
            // dropping the collected data
            diagnosisJSErrorDataList = new ArrayList<RUMBeacon>();
        }
        return list;
    }

    /**
     * Reads the three sizes without taking syncDDObject, so the logged counts are a snapshot. The
     * JS error list is not reported.
     */
    public void showDDDetails() {
        int slowCount = diagnosisSlowDataList.size();
        int criticalCount = diagnosisErrorDataList.size();
        int healthyCount = diagnosisNormalDataList.size();
        logger.debug("Printing DD size for serviceName {} - Healthy:{}, Slow:{}, Error:{}", serviceName, healthyCount, slowCount, criticalCount);
    }

    /**
     * The returned wrapper writes through to the current website map, so changes made through it
     * show up in the next hand-over. It stays bound to the map that exists at call time and is
     * left behind when reInit swaps maps.
     */
    public Map<String, RUMAggregateStats> websiteTestHashMap() {
        Map<String, RUMAggregateStats> webSiteStatsMap = Collections.synchronizedMap(this.webSiteStatsMap);
        return webSiteStatsMap;
    }

    /**
     * Produces the batch for the agent and starts a new collection period. Only the region, city
     * and page group maps are capped: above defaultMaxAllowedKeys entries they are sorted with
     * MapComparator and cut to that many keys plus one overflow bucket. With the default 250 and
     * 300 regions, 250 are kept and the other 50 are summed into "Others (Others)", giving 251
     * entries. A map of exactly 250 is left as it is.
     */
    public ArrayList<Map<String, JsonNode>> handOverCompleteHashMap() {
        ArrayList result = new ArrayList();
        if (regionStatsMap.size() > defaultMaxAllowedKeys) {
            regionStatsMap = sortLargeTestDescriptors(regionStatsMap);
            regionStatsMap = limitRegionStatsMapKey(regionStatsMap);
        }
        if (cityStatsMap.size() > defaultMaxAllowedKeys) {
            cityStatsMap = sortLargeTestDescriptors(cityStatsMap);
            cityStatsMap = limitCityStatsMapKey(cityStatsMap);
        }
        if (pageGroupStatsMap.size() > defaultMaxAllowedKeys) {
            pageGroupStatsMap = sortLargeTestDescriptors(pageGroupStatsMap);
            pageGroupStatsMap = limitPageGroupMapKey(pageGroupStatsMap);
        }
 
        // The result list holds the eight maps in the order website, browser, device, country,
        // city, region, page group, page type. Consumers read them by position, so the add calls
        // below must keep this order.
        Map<String, JsonNode> webSiteMap = convertAggregateStatsToJsonNode(webSiteStatsMap);
        Map<String, JsonNode> browserNode = convertAggregateStatsToJsonNode(browserStatsMap);
        Map<String, JsonNode> deviceNode = convertAggregateStatsToJsonNode(deviceStatsMap);
        Map<String, JsonNode> countryNode = convertAggregateStatsToJsonNode(countryStatsMap);
        Map<String, JsonNode> cityNode = convertAggregateStatsToJsonNode(cityStatsMap);
        Map<String, JsonNode> regionNode = convertAggregateStatsToJsonNode(regionStatsMap);
        Map<String, JsonNode> pageGroupNode = convertAggregateStatsToJsonNode(pageGroupStatsMap);
        Map<String, JsonNode> pageTypeNode = convertAggregateStatsToJsonNode(pageTypesStatsMap);

        result.add(webSiteMap);
        result.add(browserNode);
        result.add(deviceNode);
        result.add(countryNode);
        result.add(cityNode);
        result.add(regionNode);
        result.add(pageGroupNode);
        result.add(pageTypeNode);
        logger.debug("browserStatsMap : {} , deviceStatsMap : {} , countryStatsMap : {} , cityStatsMap : {} ,  regionStatsMap : {} , pageTypeStatsMap : {} , pageGroupStatsMap : {} , websiteStatsMap : {} ",
                browserStatsMap, deviceStatsMap, countryStatsMap, cityStatsMap, regionStatsMap, pageTypesStatsMap, pageGroupStatsMap, webSiteStatsMap);
        // Runs last, after the JSON has been built and logged, so the converted data comes from
        // the maps being handed over. Afterwards all eight fields point at new empty maps and
        // lastDataCollectedByAgent holds the hand-over time.
        reInit();
        return result;

    }

    /**
     * Iterates the key set and looks up each value again. The result is a new synchronized
     * HashMap, so the sorted key order of the capped maps is not kept in the JSON map. A null key,
     * if present, is carried over because HashMap allows it.
     */
    private Map<String, JsonNode> convertAggregateStatsToJsonNode(Map<String, RUMAggregateStats> rumStatsMap) {
        Map<String, JsonNode> result = Collections.synchronizedMap(new HashMap<String, JsonNode>());
        for(String key : rumStatsMap.keySet()) {
            RUMAggregateStats value = rumStatsMap.get(key);
            result.put(key, objectMapper.convertValue(value, JsonNode.class));
        }
        return result;
    }


    /**
     * Drops the collected aggregate and diagnosis data.
     */
    void dropAndReset() {
        // Drops the aggregates first and the diagnosis lists second. reInit also stamps
        // lastDataCollectedByAgent, so after a drop both timestamps hold nearly the same time. The
        // pool's count of beacons discarded because of a full queue is then reset.
        reInit();
        ddInit();
        lastDiscardedStatsObjectTime = System.currentTimeMillis();
        BeaconProcessorExecutorPool.resetDiscardedBeaconsDueToQueueFull();

    }

    /**
     * Replaces all four diagnosis lists, including the JS error list that sendDDToAgent leaves
     * alone.
     */
    private void ddInit() {
        diagnosisNormalDataList = new ArrayList();
        diagnosisSlowDataList = new ArrayList();
        diagnosisErrorDataList = new ArrayList();
        diagnosisJSErrorDataList = new ArrayList();
    }

    /**
     * Swaps in empty maps instead of clearing them, so maps already returned by getters or passed
     * to conversion keep their contents.
     */
    private void reInit() {
        browserStatsMap = Collections.synchronizedMap(new HashMap());
        deviceStatsMap = Collections.synchronizedMap(new HashMap());
        countryStatsMap = Collections.synchronizedMap(new HashMap());
        cityStatsMap = Collections.synchronizedMap(new HashMap());
        regionStatsMap = Collections.synchronizedMap(new HashMap());
        pageTypesStatsMap = Collections.synchronizedMap(new HashMap());
        pageGroupStatsMap = Collections.synchronizedMap(new HashMap());
        webSiteStatsMap = Collections.synchronizedMap(new HashMap());
        lastDataCollectedByAgent = System.currentTimeMillis();

    }

    /**
     * Adds one beacon into one bucket. Page views grow by exactly one per beacon, while the
     * normal, tolerating, slow, frustrated, satisfied and error counts add whatever the beacon
     * reports, so a beacon carrying 0 in each adds one page view and nothing else. Timings are
     * summed, not averaged, and the BTM exec time comes from getBtet. Callers already hold
     * syncObject; re-entering it here is allowed because Java monitors are reentrant.
     */
    private void aggregateStats(RUMBeacon rumBeacon, RUMAggregateStats counterObject) {
        synchronized (syncObject) {
            counterObject.setPageViews(counterObject.getPageViews() + 1);
            counterObject.setNormalPageViews(counterObject.getNormalPageViews() + rumBeacon.getNormalPageViews());
            counterObject.setToleratingPageViews(counterObject.getToleratingPageViews() + rumBeacon.getToleratingPageViews());
            counterObject.setSlowPageViews(counterObject.getSlowPageViews() + rumBeacon.getSlowPageViews());
            counterObject.setFrustratedPageViews(counterObject.getFrustratedPageViews() + rumBeacon.getFrustratedPageViews());
            counterObject.setSatisfiedPageViews(counterObject.getSatisfiedPageViews() + rumBeacon.getSatisfiedPageViews());
            counterObject.setErrorPageViews(counterObject.getErrorPageViews() + rumBeacon.getErrorPageViews());

            counterObject.setPageLoadTime(counterObject.getPageLoadTime() + rumBeacon.getPageLoadTime());
            counterObject.setAppCacheTime(counterObject.getAppCacheTime() + rumBeacon.getAppCacheTime());
            counterObject.setResponseAvailableTime(counterObject.getResponseAvailableTime() + rumBeacon.getResponseAvailableTime());
            counterObject.setFirstbyteTime(counterObject.getFirstbyteTime() + rumBeacon.getFirstbyteTime());
            counterObject.setDocumentReadyTime(counterObject.getDocumentReadyTime() + rumBeacon.getDocumentReadyTime());
            counterObject.setDocumentDownloadTime(counterObject.getDocumentDownloadTime() + rumBeacon.getDocumentDownloadTime());
            counterObject.setDocumentProcessingTime(counterObject.getDocumentProcessingTime() + rumBeacon.getDocumentProcessingTime());
            counterObject.setRedirectionTime(counterObject.getRedirectionTime() + rumBeacon.getRedirectionTime());
            counterObject.setPageRenderTime(counterObject.getPageRenderTime() + rumBeacon.getPageRenderTime());
            counterObject.setBrowserWaitTime(counterObject.getBrowserWaitTime() + rumBeacon.getBrowserWaitTime());
            counterObject.setDnsLookupTime(counterObject.getDnsLookupTime() + rumBeacon.getDnsLookupTime());
            counterObject.setServerConnectionTime(counterObject.getServerConnectionTime() + rumBeacon.getServerConnectionTime());
            counterObject.setTcpConnectTime(counterObject.getTcpConnectTime() + rumBeacon.getTcpConnectTime());
            counterObject.setSslHandshakeTime(counterObject.getSslHandshakeTime() + rumBeacon.getSslHandshakeTime());
            counterObject.setBtmExecTime(counterObject.getBtmExecTime() + rumBeacon.getBtet());
            counterObject.setUnLoadTime(counterObject.getUnLoadTime() + rumBeacon.getUnLoadTime());
            counterObject.setProcessingTime(counterObject.getProcessingTime() + rumBeacon.getProcessingTime());
            counterObject.setOnLoadEventDuration(counterObject.getOnLoadEventDuration() + rumBeacon.getOnLoadEventDuration());
            counterObject.setChildrenTime(counterObject.getChildrenTime() + rumBeacon.getChildrenTime());
            counterObject.setFp(counterObject.getFp() + rumBeacon.getFp());
            counterObject.setFcp(counterObject.getFcp() + rumBeacon.getFcp());
            // IP and session id are handed to their setters as single values rather than added, so
            // how they accumulate is up to RUMAggregateStats.
            counterObject.setUniqueIPCount(rumBeacon.getIp());
            counterObject.setUserSession(rumBeacon.getSid());
        }
    }
    
    /**
     * Builds a new object holding the field-by-field sum of the two inputs and leaves both inputs
     * unchanged, so the overflow bucket can grow without altering the entries it was built from.
     * Only counters and timings are summed; the IP and session setters are not called.
     */
    private RUMAggregateStats aggregateExtraKeys(RUMAggregateStats oldRumStats, RUMAggregateStats currentRumStat) {
        RUMAggregateStats newRUMStat = new RUMAggregateStats();
        newRUMStat.setPageViews(oldRumStats.getPageViews() + currentRumStat.getPageViews());
        newRUMStat.setNormalPageViews(oldRumStats.getNormalPageViews() + currentRumStat.getNormalPageViews());
        newRUMStat.setToleratingPageViews(oldRumStats.getToleratingPageViews() + currentRumStat.getToleratingPageViews());
        newRUMStat.setSlowPageViews(oldRumStats.getSlowPageViews() + currentRumStat.getSlowPageViews());
        newRUMStat.setFrustratedPageViews(oldRumStats.getFrustratedPageViews() + currentRumStat.getFrustratedPageViews());
        newRUMStat.setSatisfiedPageViews(oldRumStats.getSatisfiedPageViews() + currentRumStat.getSatisfiedPageViews());
        newRUMStat.setErrorPageViews(oldRumStats.getErrorPageViews() + currentRumStat.getErrorPageViews());

        newRUMStat.setPageLoadTime(oldRumStats.getPageLoadTime() + currentRumStat.getPageLoadTime());
        newRUMStat.setAppCacheTime(oldRumStats.getAppCacheTime() + currentRumStat.getAppCacheTime());
        newRUMStat.setResponseAvailableTime(oldRumStats.getResponseAvailableTime() + currentRumStat.getResponseAvailableTime());
        newRUMStat.setFirstbyteTime(oldRumStats.getFirstbyteTime() + currentRumStat.getFirstbyteTime());
        newRUMStat.setDocumentReadyTime(oldRumStats.getDocumentReadyTime() + currentRumStat.getDocumentReadyTime());
        newRUMStat.setDocumentDownloadTime(oldRumStats.getDocumentDownloadTime() + currentRumStat.getDocumentDownloadTime());
        newRUMStat.setDocumentProcessingTime(oldRumStats.getDocumentProcessingTime() + currentRumStat.getDocumentProcessingTime());
        newRUMStat.setAppCacheTime(oldRumStats.getAppCacheTime() + currentRumStat.getAppCacheTime());
        newRUMStat.setFirstbyteTime(oldRumStats.getFirstbyteTime() + currentRumStat.getFirstbyteTime());
        newRUMStat.setRedirectionTime(oldRumStats.getRedirectionTime() + currentRumStat.getRedirectionTime());
        newRUMStat.setPageRenderTime(oldRumStats.getPageRenderTime() + currentRumStat.getPageRenderTime());
        newRUMStat.setBrowserWaitTime(oldRumStats.getBrowserWaitTime() + currentRumStat.getBrowserWaitTime());
        newRUMStat.setDnsLookupTime(oldRumStats.getDnsLookupTime() + currentRumStat.getDnsLookupTime());
        newRUMStat.setServerConnectionTime(oldRumStats.getServerConnectionTime() + currentRumStat.getServerConnectionTime());
        newRUMStat.setTcpConnectTime(oldRumStats.getTcpConnectTime() + currentRumStat.getTcpConnectTime());
        newRUMStat.setSslHandshakeTime(oldRumStats.getSslHandshakeTime() + currentRumStat.getSslHandshakeTime());
        newRUMStat.setBtmExecTime(oldRumStats.getBtmExecTime() + currentRumStat.getBtmExecTime());
        newRUMStat.setUnLoadTime(oldRumStats.getUnLoadTime() + currentRumStat.getUnLoadTime());
  
        newRUMStat.setProcessingTime(oldRumStats.getProcessingTime() + currentRumStat.getProcessingTime());
        newRUMStat.setOnLoadEventDuration(oldRumStats.getOnLoadEventDuration() + currentRumStat.getOnLoadEventDuration());
        newRUMStat.setChildrenTime(oldRumStats.getChildrenTime() + currentRumStat.getChildrenTime());
        newRUMStat.setFp(oldRumStats.getFp() + currentRumStat.getFp());
        newRUMStat.setFcp(oldRumStats.getFcp() + currentRumStat.getFcp());
        return newRUMStat;
    }

    /**
     * Returns the current map. After a hand-over or reset the field refers to a new map and this
     * reference no longer receives updates.
     */
    public Map<String, RUMAggregateStats> getBrowserStatsMap() {
        return browserStatsMap;
    }

    /**
     * Known browsers are grouped without their trailing version part,
     * everything else is counted as "Others".
     * 
     * @param rumBeacon
     */
    public void updateBrowserStat(RUMBeacon rumBeacon) {
        String browser = rumBeacon.getBdt();
        // Error beacons return before any lookup, so they never reach the browser map.
        if(rumBeacon.isIserr()) {
            return;
        }

        if (browser != null) {
            // A name containing none of the listed substrings is folded into "Others". A name that
            // does contain one has its last space-separated word cut off, so "Safari Mobile"
            // becomes "Safari". A name with no space, such as "Others" itself, is kept whole.
            if(browser.indexOf("Internet Explorer") == -1 && browser.indexOf("Opera") == -1 && browser.indexOf("Chrome") == -1
                    && browser.indexOf("iOS Mobile") == -1 && browser.indexOf("Firefox") == -1 && browser.indexOf("Android Mobile") == -1
                    && browser.indexOf("Safari") == -1 && browser.indexOf("Microsoft Edge") == -1 && browser.indexOf("Others") == -1) {
                browser = "Others";
            } else {
                if(browser.lastIndexOf(" ") > 0) {
                    browser = browser.substring(0, browser.lastIndexOf(" "));
                }
            }
        } else {
            browser = "Others";
        }

        synchronized (syncObject) { // the agent's hand-over swaps these maps under the same lock
            RUMAggregateStats rumStats = browserStatsMap.get(browser);
            if (rumStats == null) {
                rumStats = new RUMAggregateStats();
                browserStatsMap.put(browser, rumStats);
            }
            aggregateStats(rumBeacon, rumStats);
        }
    }


    public Map<String, RUMAggregateStats> getCountryStatsMap() {
        return countryStatsMap;
    }

    /**
     * Beacons without a country or flagged as errors are skipped; the country string is used as
     * the key as it is.
     */
    public void updateCountryStat(RUMBeacon rumBeacon) {
        String country =  rumBeacon.getCountry();
        if(country == null || rumBeacon.isIserr()) {
            return;
        }
        synchronized (syncObject) { // the agent's hand-over swaps these maps under the same lock
            RUMAggregateStats rumStats = countryStatsMap.get(country);
            if (rumStats == null) {
                rumStats = new RUMAggregateStats();
                countryStatsMap.put(country, rumStats);
            }
            aggregateStats(rumBeacon, rumStats);
        }

    }

    public Map<String, RUMAggregateStats> getDeviceStatsMap() {
        return deviceStatsMap;
    }

    public void updateDeviceStat(RUMBeacon rumBeacon) {
        // Device type names are used as keys unchanged; null names and error beacons are skipped.
        String deviceType = rumBeacon.getDvdt();
        if(deviceType == null || rumBeacon.isIserr()) {
            return;
        }

        synchronized (syncObject) { // the agent's hand-over swaps these maps under the same lock
            RUMAggregateStats rumStats = deviceStatsMap.get(deviceType);
            if (rumStats == null) {
                rumStats = new RUMAggregateStats();
                deviceStatsMap.put(deviceType, rumStats);
            }
            aggregateStats(rumBeacon, rumStats);
        }
    }

    public Map<String, RUMAggregateStats> getCityStatsMap() {
        return cityStatsMap;
    }

    /**
     * The key joins city, region and country, so equal city names in different places stay apart:
     * city "Springfield" in region "A" of country "B" becomes "Springfield (A - B)". A null region
     * or country appears as the text "null" because string concatenation converts it.
     */
    public void updateCityStat(RUMBeacon rumBeacon) {
        String city = rumBeacon.getCity();
        if(city == null || rumBeacon.isIserr()) {
            return;
 
        }
        String region = rumBeacon.getRegion();
        String country = rumBeacon.getCountry();
        city = city.concat(" (" + region + " - " + country + ")");
        synchronized (syncObject) { // the agent's hand-over swaps these maps under the same lock
            RUMAggregateStats rumStats = cityStatsMap.get(city);
            if (rumStats == null) {
                rumStats = new RUMAggregateStats();
                cityStatsMap.put(city, rumStats);
            }
            aggregateStats(rumBeacon, rumStats);
        }
    }

    public Map<String, RUMAggregateStats> getRegionStatsMap() {
        return regionStatsMap;
    }

    /**
     * Keys take the form "region (country)", for example "Ontario (Canada)". The overflow key
     * "Others (Others)" used by limitRegionStatsMapKey follows the same pattern.
     */
    public void updateRegionStat(RUMBeacon rumBeacon) {
        String region = rumBeacon.getRegion();
        if(region == null || rumBeacon.isIserr()) {
            return;
        }
        String country = rumBeacon.getCountry();
        region = region.concat(" (" + country + ")");
        synchronized (syncObject) { // the agent's hand-over swaps these maps under the same lock
            RUMAggregateStats rumStats = regionStatsMap.get(region);
            if (rumStats == null) {
                rumStats = new RUMAggregateStats();
                regionStatsMap.put(region, rumStats);
            }
            aggregateStats(rumBeacon, rumStats);
        }
    }

    public Map<String, RUMAggregateStats> getPageTypesStatsMap() {
        return pageTypesStatsMap;
    }

    /**
     * Page type names are used as keys unchanged; null names and error beacons are skipped.
     */
    public void updatePageTypeStat(RUMBeacon rumBeacon) {
        String page = rumBeacon.getPageType();
        if(page == null || rumBeacon.isIserr()) {
            return;
        }

        synchronized (syncObject) { // the agent's hand-over swaps these maps under the same lock
            RUMAggregateStats rumStats = pageTypesStatsMap.get(page);
            if (rumStats == null) {
                rumStats = new RUMAggregateStats();
                pageTypesStatsMap.put(page, rumStats);
            }
            aggregateStats(rumBeacon, rumStats);
        }
    }

    public Map<String, RUMAggregateStats> getPageGroupStatsMap() {
        return pageGroupStatsMap;
    }

    /**
     * Only a null page group is skipped. Unlike the other update methods there is no isIserr
     * check, so error beacons are counted here too.
     */
    public void updatePageGroupStat(RUMBeacon rumBeacon) {
        String pageGroup = rumBeacon.getPageGroup();
        if(pageGroup == null) {
            return;
        }
        synchronized (syncObject) { // the agent's hand-over swaps these maps under the same lock
            RUMAggregateStats rumStats = pageGroupStatsMap.get(pageGroup);
            if (rumStats == null) {
                rumStats = new RUMAggregateStats();
                pageGroupStatsMap.put(pageGroup, rumStats);
            }
            aggregateStats(rumBeacon, rumStats);
        }
    }

    public Map<String, RUMAggregateStats> getWebSiteStatsMap() {
        return webSiteStatsMap;
    }

    @SuppressWarnings("unchecked")
    private Map<String, RUMAggregateStats> sortLargeTestDescriptors(Map unsortedMap) {
        // Entries are copied into a list, sorted by MapComparator and written into a
        // LinkedHashMap, so iteration follows the sorted order. The limit methods depend on that
        // order to decide which keys survive. The input map is not modified.
        Map webmap = Collections.synchronizedMap(unsortedMap);
        List list = new LinkedList(webmap.entrySet());
        Collections.sort(list, new MapComparator(this));
        Map sortedMap = new LinkedHashMap();
        for(Iterator it = list.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    public void updateWebSiteStat(RUMBeacon rumBeacon) {
        // A null site name is not filtered out, so such beacons are grouped under a null key.
        String webSite = rumBeacon.getSrn();
        if(rumBeacon.isIserr()) {
            return;
        }
        synchronized (syncObject) { // the agent's hand-over swaps these maps under the same lock
            RUMAggregateStats rumStats = webSiteStatsMap.get(webSite);
            if (rumStats == null) {
                rumStats = new RUMAggregateStats();
                webSiteStatsMap.put(webSite, rumStats);
            }
            aggregateStats(rumBeacon, rumStats);
        }
    }

    /**
     * Keeps the first defaultMaxAllowedKeys keys of the sorted input and sums every later entry
     * into "Others (Others)". The first overflow entry is stored by reference; each further one
     * replaces it with a new sum from aggregateExtraKeys. If anything throws, the error is logged
     * and the input map is returned uncapped.
     */
    private Map<String, RUMAggregateStats> limitRegionStatsMapKey(Map<String, RUMAggregateStats> regionTestDescriptor) {
        Map<String, RUMAggregateStats> localRegionTestDescriptor = Collections.synchronizedMap(new LinkedHashMap<String, RUMAggregateStats>());
        try {
            int i = 0;
            Iterator<String> it = regionTestDescriptor.keySet().iterator();
            while(it.hasNext()) {
                String key = it.next();
                if(i < defaultMaxAllowedKeys) {
                    localRegionTestDescriptor.put(key, regionTestDescriptor.get(key));
                    i++;
                } else {
                    String otherKey = "Others".concat(" (Others)");
                    if(localRegionTestDescriptor.containsKey(otherKey)) {
                        RUMAggregateStats regionObj = localRegionTestDescriptor.get(otherKey);
                        localRegionTestDescriptor.put(otherKey, aggregateExtraKeys(regionObj, regionTestDescriptor.get(key)));
                    } else {
                        localRegionTestDescriptor.put(otherKey, regionTestDescriptor.get(key));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception occured while limiting Region Descriptors", e);
            return regionTestDescriptor;
        }

        return localRegionTestDescriptor;

    }

    /**
     * Same capping as for regions, with the overflow key "Others (Others - Others)" matching the
     * "city (region - country)" key format built in updateCityStat.
     */
    private Map<String, RUMAggregateStats> limitCityStatsMapKey(Map<String, RUMAggregateStats> cityTestDescriptor) {
        Map<String, RUMAggregateStats> cityRegionTestDescriptor = Collections.synchronizedMap(new LinkedHashMap<String, RUMAggregateStats>());
        try {
            int i = 0;
            Iterator<String> it = cityTestDescriptor.keySet().iterator();
            while(it.hasNext()) {
                String key = it.next();
                if(i < defaultMaxAllowedKeys) {
                    cityRegionTestDescriptor.put(key, cityTestDescriptor.get(key));
                    i++;
                } else {
                    String otherKey = "Others".concat(" (Others - Others)");
                    if(cityRegionTestDescriptor.containsKey(otherKey)) {
                        RUMAggregateStats cityObj = cityRegionTestDescriptor.get(otherKey);
                        cityRegionTestDescriptor.put(otherKey, aggregateExtraKeys(cityObj, cityTestDescriptor.get(key)));
                    } else {
                        cityRegionTestDescriptor.put(otherKey, cityTestDescriptor.get(key));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception occured while limiting City Descriptors", e);
            return cityTestDescriptor;
        }

        return cityRegionTestDescriptor;

    }

    /**
     * Same capping for page groups, with the overflow key "/Others".
     */
    private Map<String, RUMAggregateStats> limitPageGroupMapKey(Map<String, RUMAggregateStats> pageGroupTestDescriptor) {
        Map<String, RUMAggregateStats> cityRegionTestDescriptor = Collections.synchronizedMap(new LinkedHashMap<String, RUMAggregateStats>());
        try {
            int i = 0;
            Iterator<String> it = pageGroupTestDescriptor.keySet().iterator();
            while(it.hasNext()) {
                String key = it.next();
                if(i < defaultMaxAllowedKeys) {
                    cityRegionTestDescriptor.put(key, pageGroupTestDescriptor.get(key));
                    i++;
                } else {
                    String otherKey = "/Others";
                    if(cityRegionTestDescriptor.containsKey(otherKey)) {
                        RUMAggregateStats pageObj = cityRegionTestDescriptor.get(otherKey);
                        cityRegionTestDescriptor.put(otherKey, aggregateExtraKeys(pageObj, pageGroupTestDescriptor.get(key)));
                    } else {
                        cityRegionTestDescriptor.put(otherKey, pageGroupTestDescriptor.get(key));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception occured while limiting Page Group Descriptors ", e);
            return pageGroupTestDescriptor;
        }
        return cityRegionTestDescriptor;
    }

    public String getServiceName() {
        return serviceName;
    }

    void setMaxSlowDDLimit(int maxSlowDDLimit) {
        this.maxSlowDDLimit = maxSlowDDLimit;
    }

    void setMaxErrorDDLimit(int maxErrorDDLimit) {
        this.maxErrorDDLimit = maxErrorDDLimit;
    }

    void setMaxHelathyDDLimit(int maxHelathyDDLimit) {
        this.maxHelathyDDLimit = maxHelathyDDLimit;
    }

    long getMaxWaitTime() {
        return maxWaitTime;
    }

    void setMaxWaitTime(long maxWaitTime) {
        this.maxWaitTime = maxWaitTime;
    }

    static void setMaxDDLimit(int defaultMaxDDLimit) {
        ServiceStatistics.defaultMaxDDLimit = defaultMaxDDLimit;
    }

    static int getMaxDDLimit() {
        return ServiceStatistics.defaultMaxDDLimit;
    }

    /**
     * handOverCompleteHashMap and the limit methods read this static field on every call, so a new
     * value applies to the next hand-over of every instance.
     */
    static void setMaxAllowedKeys(int defaultMaxAllowedKeys) {
        ServiceStatistics.defaultMaxAllowedKeys = defaultMaxAllowedKeys;
    }

    static void setMaxWaitDefaultTime(long defaultMaxWaitTime) {
        ServiceStatistics.defaultMaxWaitTime = defaultMaxWaitTime;
    }

    static long getMaxWaitDefaultTime() {
        return defaultMaxWaitTime;
    }

    /**
     * Used with maxWaitTime by callers to judge how long collected data has gone unclaimed; zero
     * means no hand-over or reset has happened yet.
     */
    long getLastDataCollectedByAgent() {
        return lastDataCollectedByAgent;
    }

    public long getLastDiscardedStatsObjectTime() {
        return lastDiscardedStatsObjectTime;
    }

    public List<RUMBeacon> getDiagnosisNormalDataList(){
        return this.diagnosisNormalDataList;
    }
    
    public List<RUMBeacon> getDiagnosisSlowDataList(){
        return this.diagnosisSlowDataList;
    }
    
    public List<RUMBeacon> getDiagnosisErrorDataList(){
        return this.diagnosisErrorDataList;
    }
 
}
