/*
 * Turns one parsed RUM beacon JSON into a filled RUMBeacon and folds it into the statistics of its
 * service. aggregate drives the whole path: it reads srn, ip and gatewayIp, looks up the service's
 * ServiceStatistics, converts the JSON, and parses the timing string (am for Ajax or fetch
 * beacons, prm otherwise). It then derives the page type, page group, a service-local time string
 * and the geo location, and finally updates the category metrics and the diagnostics lists. The
 * helpers that follow conversion take and return the same beacon and skip beacons flagged iserr,
 * while the geo, metrics and diagnostics steps run for every beacon. The static ObjectMapper and
 * date formatter are shared by all instances. Thresholds, URL levels and timezones come from the
 * service config, with hard-coded defaults when that lookup throws.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class BeaconAggregator {
    private JsonNode jsonNode = null;
    private String beaconId = null;
    public static Logger logger = LogbackUtils.getLogger("beacon-receiver");
    private static int beaconCounter = 0;
    private static final String dateFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * Renders the current time in the JVM default timezone; setTimezoneStrToRUMBeacon then
     * re-reads that string in convertTimeZone with the same pattern, so both sides must keep using
     * dateFormat.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.US);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        // With both features off, beacon fields that RUMBeacon does not map are skipped instead of
        // making convertValue throw.
        objectMapper.configure(DeserializationFeature.FAIL_ON_IGNORED_PROPERTIES, false);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public BeaconAggregator(JsonNode jsonNode) {
        this.jsonNode = jsonNode;
    }

    /**
     * Any exception from the steps below, including a bad number inside the timing strings, lands
     * in the catch, which counts the beacon as failed for its service. A service with no
     * statistics object is only logged, and the method returns without touching any counter.
     */
    public void aggregate() {
        ServiceStatistics serviceStatistics = null;
        String serviceName = null;
        RUMBeacon beacon = null;
        RUMBeacon rumBeacon = null;
        try {
            String ip = null;
            String gatewayIp = null;
            if (jsonNode.has("srn")) {
                serviceName = jsonNode.get("srn").asText();
            }
            if (jsonNode.has("ip")) {
                ip = jsonNode.get("ip").asText();
            }
            if (jsonNode.has("gatewayIp")) {
                gatewayIp = jsonNode.get("gatewayIp").asText();
            }
            logger.trace("The IP address is {} and the gatewayIp is {}: ", ip, gatewayIp);
            // The srn value selects which service's statistics and config every later step uses.
            serviceStatistics = ServiceManager.getManager().getServiceStatistics(serviceName);
            if (serviceStatistics == null) {
                logger.warn("{} - ServiceStatistics Object is NULL", serviceName);
                return;
            }
            // Counted before conversion, so a beacon that fails later is in both the task count
            // and the error task count.
            serviceStatistics.getCounterObject().updateTaskCount();
            logger.debug("The serviceStatistics Object has been assigned for ServiceName={}", serviceName);

            // A blank beacon is passed in as the fallback that convertJsonToObject returns when
            // the conversion itself throws.
            rumBeacon = new RUMBeacon();

            beacon = convertJsonToObject(jsonNode, serviceName, rumBeacon);
            // Error beacons (iserr) skip timing parsing. Ajax and fetch beacons carry their
            // timings in am as key=value pairs, and page beacons carry them in prm as key:value
            // pairs.
            if (beacon != null && beacon.isIserr() == false) {
                if (beacon.isIsaj() || beacon.isIsfetch()) {
                    String amString = beacon.getAm().toString();
                    formatAjaxMeasureString(amString, beacon, serviceName);
                } else {
                    String prmString = beacon.getPrm();
                    formatParamString(prmString, beacon, serviceName);
                }
            }
            // The page group step may copy aju into url for Ajax beacons, and the metrics and
            // diagnostics updates come last so they see the page type, group, time string and geo
            // fields set here.
            beacon = setPageTypeToRUMBeacon(beacon);
            beacon = setPageGroupToRUMBeacon(beacon, serviceName);
            beacon = setTimezoneStrToRUMBeacon(beacon, serviceName);
            updateGeoDetailsToRUMBeacon(ip, gatewayIp, beacon);
            updateMetricCounterForAllCategory(serviceStatistics, beacon);
            updateDetailDiagnosticsData(serviceStatistics, beacon);
            logger.trace("All metric stats have been updated for the beacon");
            return;
        } catch (Exception e) {
            logger.error("The Error Encountered at run method of Task Thread ");
            logger.trace("The Error Encountered at run method of Task Thread {}", e);
            if (serviceName != null) {
                // Per-service failure tally: merge stores 1 for a service not yet in the map and
                // otherwise adds one to the stored count.
                RumDataReceiver.rawBeaconFailureCountMap.merge(serviceName, 1, (count, one) -> (Integer) count + 1);
            }
            if (serviceStatistics != null) {
                serviceStatistics.getCounterObject().updateErrorTaskCount();
            }
        }
    }

    /**
     * Returns the converted beacon, or the blank one passed in if convertValue throws. An error
     * after conversion still returns the converted object, with whatever edits were already made.
     */
    private RUMBeacon convertJsonToObject(JsonNode jsonString, String serviceName, RUMBeacon rumBeacon) {
        try {
            rumBeacon = objectMapper.convertValue(jsonString, RUMBeacon.class);
            // When the service is configured to ignore RD data, rt is overwritten so its original
            // content is not kept.
            if (rumBeacon.getRt() != null && RumPropsManager.isIgnoreRDData(serviceName)) {
                rumBeacon.setRt(objectMapper.readTree(""));
            }
            // An err value longer than one character marks a page error. With error details
            // disabled, the text is blanked and no error page view is recorded. Otherwise the
            // beacon counts as one error page view, which later keeps it out of the normal count
            // in formatParamString and sends it to the error diagnostics list.
            if (rumBeacon.getErr() != null && rumBeacon.getErr().length() > 1) {
                boolean disableErrorDetails = RumPropsManager.getDisableErrorDetails();
                if (disableErrorDetails)
                    rumBeacon.setErr("");
                else
                    rumBeacon.setErrorPageViews(1);
            }
        } catch (Exception e) {
            logger.error("Error in converting JsonNode to Object {}", e);
        }
        return rumBeacon;
    }

    /**
     * Precedence: Ajax or fetch wins over IFrame, IFrame over virtual page, and anything else is a
     * plain Page. Error beacons get no page type.
     */
    private RUMBeacon setPageTypeToRUMBeacon(RUMBeacon rumBeacon) {
        if (rumBeacon != null && rumBeacon.isIserr() == false) {
            if (rumBeacon.isIsaj() || rumBeacon.isIsfetch()) {
                rumBeacon.setPageType("Ajax");
            } else if (rumBeacon.getIfr()) {
                rumBeacon.setPageType("IFrame");
            } else if (rumBeacon.isVpg()) {
                rumBeacon.setPageType("Virtual Page");
            } else {
                rumBeacon.setPageType("Page");
            }
        }
        return rumBeacon;
    }

    /**
     * Stamps the beacon with the current time as seen in the service's timezone: the current time
     * is formatted in the JVM zone, then convertTimeZone reads it back in that zone and formats it
     * in the target zone. For example, with a UTC JVM and a service zone of Asia/Kolkata, 10:00:00
     * becomes 15:30:00.
     */
    private RUMBeacon setTimezoneStrToRUMBeacon(RUMBeacon rumBeacon, String serviceName) {
        String timezone;
        if (rumBeacon != null && rumBeacon.isIserr() == false) {
            Date currentTime = new Date();
            String timeStr;
            synchronized (df) { // the formatter is shared by the task threads
                timeStr = df.format(currentTime);
            }
            try {
                timezone = RumPropsManager.getServiceConfig(serviceName).getTimezone();
            } catch (Exception e) {
                logger.trace("error while setting timeZone, taking default value for timezone for the service {}", serviceName);
                // Falling back to the JVM zone makes the conversion an identity, so the stored
                // string equals timeStr.
                timezone = TimeZone.getDefault().getID();
            }
            String convertedTimeStr = convertTimeZone(timeStr, dateFormat, null, timezone);
            rumBeacon.setTimeStr(convertedTimeStr);
        }
        return rumBeacon;
    }

    /**
     * Groups the beacon by the URL path segments chosen by the service's url_level list. Ajax and
     * fetch beacons without a page URL fall back to aju, which is also copied into url so later
     * steps see it. A beacon with neither keeps no page group.
     */
    private RUMBeacon setPageGroupToRUMBeacon(RUMBeacon rumBeacon, String serviceName) {
        if (rumBeacon != null && rumBeacon.isIserr() == false) {
            String url = rumBeacon.getUrl();
            String url_level;
            if (url != null && url.length() > 0) {
                url_level = null;
                try {
                    url_level = RumPropsManager.getServiceConfig(serviceName).getUrl_level();
                } catch (Exception e) {
                    logger.trace("Error while getting serviceName configs. Using default values for url_level");
                    url_level = new String("1,2");
                }
                String pageGroup = getGroupUrl(url, url_level);
                rumBeacon.setPageGroup(pageGroup);
            } else if (rumBeacon.isIsaj() || rumBeacon.isIsfetch()) {
                String aju = rumBeacon.getAju();
                rumBeacon.setUrl(aju);
                url_level = null;
                try {
                    url_level = RumPropsManager.getServiceConfig(serviceName).getUrl_level();
                } catch (Exception e) {
                    logger.trace("Error while getting serviceName configs. Using default values for url_level");
                    url_level = new String("1,2");
                }
                String pageGroup = getGroupUrl(aju, url_level);
                rumBeacon.setPageGroup(pageGroup);
            }
        }
        return rumBeacon;
    }

    /**
     * Resolves the client IP to country, region, city and coordinates. The service-specific XML
     * map is tried first; if it cannot be loaded or its path is rejected, the thread's range set
     * is queried without a refresh. The location database is then consulted when the XML gave
     * nothing or its last entry asks for it, and its answer replaces the XML result only when it
     * has at least six entries. Any failure is logged and leaves the geo fields unset, while ip
     * and gatewayIp are already stored on the beacon.
     */
    private void updateGeoDetailsToRUMBeacon(String ip, String gatewayIp, RUMBeacon rumBeacon) {
        try {
            String country = "";
            String country_code = "";
            String region = "";
            String city = "";
            String latitude = "";
            String longitude = "";
            String srn = rumBeacon.getSrn();
            ArrayList<String> geoDetails = null;
            rumBeacon.setIp(ip);
            rumBeacon.setGatewayIp(gatewayIp);
            IPAddressRangeSet ipAddressRangeSet = IPAddressRangeSet.getThreadInstance();
            try {
                String libDirPath = LogbackUtils.EG_LOG_HOME + File.separator + "WEB-INF" + File.separator + "lib";
                String filePath = libDirPath + File.separator + srn + "-geolocation-local-map.xml";
                // Canonical paths resolve .. segments and links, so an srn containing path parts
                // cannot move the refresh to a file outside lib. The trailing separator is
                // appended so that a sibling directory such as lib2 does not pass the prefix test.
                String libDirCanonical = new File(libDirPath).getCanonicalPath();
                if (!libDirCanonical.endsWith(File.separator)) {
                    libDirCanonical = libDirCanonical + File.separator;
                }
                if (!new File(filePath).getCanonicalPath().startsWith(libDirCanonical)) {
                    throw new IllegalArgumentException("Geo Location XML file is outside of " + libDirPath);
                }
                ipAddressRangeSet.refresh(filePath);
                geoDetails = ipAddressRangeSet.getGeoLocDetails(ip);
                logger.trace("GeoDetails from Geo Location XML:{} - {}", ip, geoDetails);
            } catch (Exception e) {
                logger.trace("Service Specific Geo Location XML file was not found, using default Geo Location XML");
                geoDetails = ipAddressRangeSet.getGeoLocDetails(ip);
                logger.trace("GeoDetails from Geo Location XML:{} - {}", ip, geoDetails);
            }

            int size;
            ArrayList<String> alternativeGeoDetails = null;
            boolean useDefaultGeo = true;
            if (geoDetails != null) {
                size = geoDetails.size();
                // the last entry tells whether the database lookup should be used
                useDefaultGeo = IPAddressRangeSet.getValidBoolean(((ArrayList) geoDetails).get(size - 1) + "", true);
            }
            if (geoDetails == null || useDefaultGeo) {
                GeoLocationDetails geoLocationDetails = GeoLocationDetails.getInstance();
                alternativeGeoDetails = geoLocationDetails.getGeoLocDetails(ip);
                logger.trace("GeoDetails after getting from GeoLite2-City.mmdb: {}", alternativeGeoDetails);
            }
            // A shorter database result is ignored, and the XML result, if there is one, is kept.
            if (alternativeGeoDetails != null && alternativeGeoDetails.size() >= 6) {
                geoDetails = alternativeGeoDetails;
            }
            logger.trace("GeoDetails result for the IP - {} = {}", ip, geoDetails);
            // Fields are positional: 0 country, 1 country code, 2 region, 3 city, 4 latitude, 5
            // longitude. Any further entries, such as the trailing flag, are ignored.
            if (geoDetails != null && geoDetails.size() >= 6) {
                country = geoDetails.get(0);
                country_code = geoDetails.get(1);
                region = geoDetails.get(2);
                city = geoDetails.get(3);
                latitude = geoDetails.get(4);
                longitude = geoDetails.get(5);
                rumBeacon.setCountry(country);
                rumBeacon.setCountry_code(country_code);
                rumBeacon.setRegion(region);
                rumBeacon.setCity(city);
                rumBeacon.setLatitude(latitude);
                rumBeacon.setLongitude(longitude);
            }
            logger.trace("country {} , country_code {} , region {} , city {} , latitude {} , longitude {} ", country, country_code, region, city, latitude, longitude);
        } catch (Exception e) {
            logger.error("error occured in updateGeoLocation", e);
        }
    }

    private String getGroupUrl(String url, String url_level) {
        String urlGroup = null;
        try {
            String[] lavelStr = url_level.split(",");
            Arrays.sort(lavelStr, Comparator.comparingInt(level -> Integer.parseInt(level.trim())));
            URL urlObj = new URL(url);
            String path = urlObj.getPath();
            String pathArr[] = path.split("/");
            int urlLength = pathArr.length;
            StringBuilder stb = new StringBuilder();
            stb.append("/");
            int levelCount = 0;
            int groupIndex = 0;
            for (String aLavelStr : lavelStr) {
                levelCount = Integer.parseInt(aLavelStr.trim());
                // Index 0 is the empty piece before the leading slash, so only levels 1 through
                // length-1 are used, and levels out of that range are skipped.
                if (levelCount < urlLength && levelCount > 0) {
                    groupIndex = levelCount;
                    stb.append(pathArr[levelCount]);
                    stb.append('/');
                }
            }
            // When no level matched, the group falls back to the last segment. For example, level
            // 5 on /a/b gives /b/.
            if (stb.length() == 1 && urlLength != 0) {
                groupIndex = urlLength - 1;
                stb.append(pathArr[groupIndex]);
                stb.append('/');
            }
            // groupIndex is the highest matched level. If that segment looks like a file name (it
            // contains a dot), the trailing slash is dropped.
            if (groupIndex != 0 && pathArr[groupIndex].contains(".")) {
                urlGroup = stb.substring(0, stb.length() - 1);
            } else {
                urlGroup = stb.toString();
            }
        } catch (Exception e) {
            logger.error("Exception occured in parsing group URL : " + e.getMessage());
            logger.trace(" Exception occured in parsing group URL : ", e);
        }
        return urlGroup;
    }

    /**
     * Reinterprets a wall-clock string: it is parsed as fromTimeZone (the JVM zone when null) and
     * the same instant is formatted in toTimeZone. Unknown zone IDs resolve to GMT in
     * TimeZone.getTimeZone. If timeStr does not match dateFormat, parse yields null, format
     * throws, and the method returns null.
     */
    private String convertTimeZone(String timeStr, String dateFormat, String fromTimeZone, String toTimeZone) {
        Date currentTime;
        String toDate = null;
        try {
            if (fromTimeZone == null) {
                fromTimeZone = TimeZone.getDefault().getID();
            }
            // Fresh formatters are built on each call, so unlike the shared df they need no lock.
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            sdf.setTimeZone(TimeZone.getTimeZone(fromTimeZone));
            ParsePosition parsePosition = new ParsePosition(0);
            currentTime = sdf.parse(timeStr, parsePosition);
            sdf = new SimpleDateFormat(dateFormat);
            sdf.setTimeZone(TimeZone.getTimeZone(toTimeZone));
            toDate = sdf.format(currentTime);
        } catch (Exception e) {
            logger.error("Exception occered while converting timezone : " + e.getMessage());
            logger.trace("Exception occered while converting timezone : ", e);
        }
        return toDate;
    }

    private void updateMetricCounterForAllCategory(ServiceStatistics serviceStatistics, RUMBeacon beacon) {
        serviceStatistics.updateBrowserStat(beacon);
        serviceStatistics.updateDeviceStat(beacon);
        serviceStatistics.updatePageTypeStat(beacon);
        serviceStatistics.updatePageGroupStat(beacon);
        serviceStatistics.updateWebSiteStat(beacon);
        serviceStatistics.updateCountryStat(beacon);
        serviceStatistics.updateCityStat(beacon);
        serviceStatistics.updateRegionStat(beacon);
        logger.debug("Metrics for each category updated successfully");
    }

    /**
     * Parses am as comma-separated key=value pairs. Unknown keys and tokens without = are ignored,
     * and a repeated key overwrites the earlier value. A non-numeric value throws up to aggregate.
     * plt also classifies the view against the service cut-offs, which default to 4000 and 16000.
     */
    private void formatAjaxMeasureString(String amString, RUMBeacon rumBeacon, String serviceName) {
        long pageLoadTime = 0;
        long documentProcessingTime = 0;
        long documentDownloadTime = 0;
        long firstByteTime = 0;
        StringTokenizer amTokens = new StringTokenizer(amString, ",");
        while (amTokens.hasMoreElements()) {
            String str = (String) amTokens.nextElement();
            int index = str.indexOf("=");
            if (index < 0) continue;
            String key = str.substring(0, index);
            String value = str.substring(index + 1);
            if (key.equals("plt")) {
                pageLoadTime = Long.parseLong(value);
                rumBeacon.setPageLoadTime(pageLoadTime);
                double slowCutOff;
                double toleratingCutOff;
                ServiceConfig serviceConfig = null;
                try {
                    serviceConfig = RumPropsManager.getServiceConfig(serviceName);
                    slowCutOff = serviceConfig.getSlowCutOff();
                    toleratingCutOff = serviceConfig.getToleratingCutOff();
                } catch (Exception e) {
                    logger.trace("Error in getting slowCutOff and ToleratingCutOff, hence using default values for both");
                    slowCutOff = 4000;
                    toleratingCutOff = 16000;
                }
                // With the default cut-offs: 3000 sets normal and satisfied, exactly 4000 sets
                // only satisfied, 10000 sets tolerating and slow, and 20000 sets frustrated and
                // slow.
                if (pageLoadTime < slowCutOff) {
                    rumBeacon.setNormalPageViews(1);
                }
                if (pageLoadTime > slowCutOff && pageLoadTime <= toleratingCutOff) {
                    rumBeacon.setToleratingPageViews(1);
                    rumBeacon.setSlowPageViews(1);
                }
                if (pageLoadTime > toleratingCutOff) {
                    rumBeacon.setFrustratedPageViews(1);
                    rumBeacon.setSlowPageViews(1);
                }
                // Satisfied is the complement of the two slow bands, meaning plt at or below
                // slowCutOff.
                if (!(pageLoadTime > slowCutOff && pageLoadTime <= toleratingCutOff) && !(pageLoadTime > toleratingCutOff)) {
                    rumBeacon.setSatisfiedPageViews(1);
                }
            } else if (key.equals("dpt")) {
                documentProcessingTime = Long.parseLong(value);
                rumBeacon.setDocumentProcessingTime(documentProcessingTime);
            } else if (key.equals("ddt")) {
                documentDownloadTime = Long.parseLong(value);
                rumBeacon.setDocumentDownloadTime(documentDownloadTime);
            } else if (key.equals("fbt")) {
                firstByteTime = Long.parseLong(value);
                rumBeacon.setFirstbyteTime(firstByteTime);
            }
        }
    }

    /**
     * Uses the same scheme as the Ajax parser, but pairs are written key:value and cover the full
     * set of page timing fields. Unknown keys are ignored, and bad numbers throw up to aggregate.
     */
    private void formatParamString(String paramString, RUMBeacon rumBeacon, String serviceName) {
        long pageLoadTime = 0;
        long firstByteTime = 0;
        long serverConnectionTime = 0;
        long responseAvailableTime = 0;
        long frontEndTime = 0;
        long documentReadyTime = 0;
        long documentDownloadTime = 0;
        long documentProcessingTime = 0;
        long pageRenderTime = 0;
        long dnsLookupTime = 0;
        long tcpConnectTime = 0;
        long sslHandshakeTime = 0;
        long redirectionTime = 0;
        long appCacheTime = 0;
        long browserWaitTime = 0;
        long unLoadTime = 0;
        long processingTime = 0;
        long onLoadEventDuration = 0;
        long childrenTime = 0;
        StringTokenizer prmTokens = new StringTokenizer(paramString, ",");
        double slowCutOff;
        double toleratingCutOff;
        while (prmTokens.hasMoreElements()) {
            String str = (String) prmTokens.nextElement();
            int index = str.indexOf(":");
            if (index < 0) continue;
            String key = str.substring(0, index);
            String value = str.substring(index + 1);
            if (key.equals("plt")) {
                pageLoadTime = Long.parseLong(value);
                rumBeacon.setPageLoadTime(pageLoadTime);
                slowCutOff = 4000;
                toleratingCutOff = 16000;
                ServiceConfig serviceConfig = null;
                try {
                    serviceConfig = RumPropsManager.getServiceConfig(serviceName);
                    slowCutOff = serviceConfig.getSlowCutOff();
                    toleratingCutOff = serviceConfig.getToleratingCutOff();
                } catch (Exception e) {
                    logger.trace("Error in getting slowCutOff and ToleratingCutOff, hence using default values for both");
                    slowCutOff = 4000;
                    toleratingCutOff = 16000;
                }
                int errorPageViews = rumBeacon.getErrorPageViews();
                // Unlike the Ajax path, a beacon already counted as an error page is not counted
                // as normal here, although it can still be satisfied, tolerating or frustrated.
                if (errorPageViews == 0 && pageLoadTime < slowCutOff) {
                    rumBeacon.setNormalPageViews(1);
                }
                if (pageLoadTime > slowCutOff && pageLoadTime <= toleratingCutOff) {
                    rumBeacon.setToleratingPageViews(1);
                    rumBeacon.setSlowPageViews(1);
                }
                if (pageLoadTime > toleratingCutOff) {
                    rumBeacon.setFrustratedPageViews(1);
                    rumBeacon.setSlowPageViews(1);
                }
                if (!(pageLoadTime > slowCutOff && pageLoadTime <= toleratingCutOff) && !(pageLoadTime > toleratingCutOff)) {
                    rumBeacon.setSatisfiedPageViews(1);
                }
            } else if (key.equals("fbt")) {
                firstByteTime = Long.parseLong(value);
                rumBeacon.setFirstbyteTime(firstByteTime);
            } else if (key.equals("sct")) {
                serverConnectionTime = Long.parseLong(value);
                rumBeacon.setServerConnectionTime(serverConnectionTime);
            } else if (key.equals("rat")) {
                responseAvailableTime = Long.parseLong(value);
                rumBeacon.setResponseAvailableTime(responseAvailableTime);
            } else if (key.equals("fet")) {
                frontEndTime = Long.parseLong(value);
                rumBeacon.setFrontEndTime(frontEndTime);
            } else if (key.equals("drt")) {
                documentReadyTime = Long.parseLong(value);
                rumBeacon.setDocumentReadyTime(documentReadyTime);
            } else if (key.equals("ddt")) {
                documentDownloadTime = Long.parseLong(value);
                rumBeacon.setDocumentDownloadTime(documentDownloadTime);
            } else if (key.equals("dpt")) {
                documentProcessingTime = Long.parseLong(value);
                rumBeacon.setDocumentProcessingTime(documentProcessingTime);
            } else if (key.equals("prt")) {
                pageRenderTime = Long.parseLong(value);
                rumBeacon.setPageRenderTime(pageRenderTime);
            } else if (key.equals("dlt")) {
                dnsLookupTime = Long.parseLong(value);
                rumBeacon.setDnsLookupTime(dnsLookupTime);
            } else if (key.equals("tct")) {
                tcpConnectTime = Long.parseLong(value);
                rumBeacon.setTcpConnectTime(tcpConnectTime);
            } else if (key.equals("ssl")) {
                sslHandshakeTime = Long.parseLong(value);
                rumBeacon.setSslHandshakeTime(sslHandshakeTime);
            } else if (key.equals("rdir")) {
                redirectionTime = Long.parseLong(value);
                rumBeacon.setRedirectionTime(redirectionTime);
            } else if (key.equals("appc")) {
                appCacheTime = Long.parseLong(value);
                rumBeacon.setAppCacheTime(appCacheTime);
            } else if (key.equals("bwait")) {
                browserWaitTime = Long.parseLong(value);
                rumBeacon.setBrowserWaitTime(browserWaitTime);
            } else if (key.equals("ult")) {
                unLoadTime = Long.parseLong(value);
                rumBeacon.setUnLoadTime(unLoadTime);
            } else if (key.equals("pt")) {
                processingTime = Long.parseLong(value);
                rumBeacon.setProcessingTime(processingTime);
            } else if (key.equals("oed")) {
                onLoadEventDuration = Long.parseLong(value);
                rumBeacon.setOnLoadEventDuration(onLoadEventDuration);
            } else if (key.equals("ct")) {
                childrenTime = Long.parseLong(value);
                rumBeacon.setChildrenTime(childrenTime);
            }
        }
    }

    /**
     * Files the beacon into at most one diagnostics list, checked in the order error page, slow,
     * normal, JS error. Every list is changed only under the statistics' syncDDObject lock,
     * because the same statistics object is shared by all aggregate calls for that service.
     */
    private void updateDetailDiagnosticsData(ServiceStatistics serviceStatistics, RUMBeacon beacon) {
        int errorPageViews = beacon.getErrorPageViews();
        if (errorPageViews != 0) {
            synchronized (serviceStatistics.syncDDObject) {
                // The error list is capped by refusing new beacons once it is full, so the
                // earliest ones are kept. The slow and normal lists take the beacon first and then
                // hand the list and its limit to limitDiagnosisData.
                if (serviceStatistics.diagnosisErrorDataList.size() < serviceStatistics.maxErrorDDLimit)
                    serviceStatistics.diagnosisErrorDataList.add(beacon);
            }
        } else if (beacon.getSlowPageViews() != 0) {
            synchronized (serviceStatistics.syncDDObject) {
                serviceStatistics.diagnosisSlowDataList.add(beacon);
                serviceStatistics.limitDiagnosisData(serviceStatistics.diagnosisSlowDataList, serviceStatistics.maxSlowDDLimit);
            }
        } else if (beacon.getNormalPageViews() != 0) {
            synchronized (serviceStatistics.syncDDObject) {
                serviceStatistics.diagnosisNormalDataList.add(beacon);
                serviceStatistics.limitDiagnosisData(serviceStatistics.diagnosisNormalDataList, serviceStatistics.maxHelathyDDLimit);
            }
        } else if (beacon.isIserr()) {
            synchronized (serviceStatistics.syncDDObject) {
                serviceStatistics.diagnosisJSErrorDataList.add(beacon);
            }
        }
    }

    /**
     * beaconCounter is static and shared by all instances, and these accessors use no lock.
     */
    public static int getBeaconCounter() {
        return BeaconAggregator.beaconCounter;
    }

    public static void setBeaconCounter(int beaconCounter) {
        BeaconAggregator.beaconCounter = beaconCounter;
    }
}
