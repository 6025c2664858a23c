/*
 * Reads a rum.properties file from a web application's WEB-INF/lib folder into one shared static
 * PropertiesConfiguration and copies its entries into typed static fields that the rest of the
 * program reads through getters. initProps must run first: it builds the configuration once under
 * a class lock and then calls each update method in turn. Each update method reads through
 * getProperty or getPropertyList, so it only yields configured values once configFile exists. Each
 * update parses its key and falls back to a fixed default, or keeps the earlier value, when the
 * key is absent or malformed. The same file also holds login-lockout counters, which
 * setLoginAttempt writes back to disk and getLoginAttemptStatus reads. checkForUpdate compares the
 * file's timestamp and size with the last values it saw.
 */
package com.eg;

import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;

/**
 * All state is static; the private constructor below prevents instances, so callers use the class
 * directly.
 */
public class RumPropsManager
{
    private RumPropsManager()
    {
        
    }

    /**
     * Null until initProps builds it, which is what both checks in initProps test; every getter
     * that reads the file dereferences it. The FileChangedReloadingStrategy set in initProps makes
     * the library re-read the file on access after it changes on disk.
     */
    static PropertiesConfiguration configFile = null;

    /**
     * Keys are site names taken verbatim from ignore_Resource_Details_Data, or the single key
     * "All"; updateResourceDetailsConfig swaps in a new map rather than editing this one.
     */
    private static HashMap ignoreRDSites = new HashMap();

    private static int threadCorePoolSize;

    private static final int DEFAULT_THREAD_CORE_POOL_SIZE = 8;

    private static int threadMaxPoolSize;

    private static final int DEFAULT_THREAD_MAX_POOL_SIZE = 16;

    private static long threadKeepAliveTime;

    private static final long DEFAULT_THREAD_KEEP_ALIVE_TIME = 0;

    private static int threadQueueCapacity;

    private static final int DEFAULT_THREAD_QUEUE_CAPACITY = 50;

    /**
     * Keyed by the prefix before "-slowCutOff" (for "shop-slowCutOff" the key is "shop"); a later
     * updateServiceConfig run overwrites an entry with the same prefix but never removes one.
     */
    private static HashMap<String, ServiceConfig> serviceConfigMap = new HashMap<String, ServiceConfig>();

    /**
     * Ordered header names read from Client_IP_Header_To_Read; after
     * updateClientIPRequestHeaderName runs it is an empty list rather than null when the key
     * yields nothing.
     */
    private static ArrayList headerNamesList;

    private static int indexToBeConsidered;

    private static final int DEFAULT_INDEX_TO_BE_CONSIDERED = 0;

    private static long largeFileSize;

    private static long VeryLargeFileSize;

    private static long inactive_site_time_difference;
    
    private static long inactive_site_time_difference_beacon;
    private static boolean AggrColl;

    private static long RDRandRMDBeanClearTime;

    private static ArrayList  blockedSiteList;

    private static boolean DisableIframe;

    private static boolean DisableAjax;

    private static boolean DisableVirtualPage;
    
    private static boolean DisableErrorDetails;
    
    private static String referrerPolicy;
    
    private static ArrayList permissionPolicy;
    
    private static String securityPolicy;
    
    private static String indexPositionOfIPToBeConsidered;
    
    private static String samplestobeconsidered;

    private static String noOfRequestPerSec;

    private static String enableCSPH;
    
    private static String CSRFPreventionFilter;
    private static String RefererCheck;
    private static String AllowedRefererHosts;
    private static String paramQueryBufferLength;
    private static String CSSFilterEnabled;
    private static String SQLInjPrevFilterEnabled;
    private static String SkipParams;
    private static String SkipPwdParams;

    /**
     * Holds the full "-slowCutOff" property keys, not the bare prefixes; updateServiceConfig only
     * adds to it, so getMappedSitesCount can only grow while the class is loaded.
     */
    private static ArrayList mappedSites = new ArrayList();

    private static ArrayList componentNameforServiceNameAsGuid = new ArrayList();
    
    private static long removeAgentRqsMonitoringThreshold;
    
    private static String OthersDescriptorSortRule;

    /**
     * Set by initProps to basePath/WEB-INF/ with a trailing separator; stays null if initProps
     * never gets a non-null basePath.
     */
    private static String WEB_INF_PATH = null;
    
    private static final long DEFAULT_LARGE_FILE_SIZE = 300;
    
    private static final long DEFAULT_VERY_LARGE_FILE_SIZE = 1000;
    
    /**
     * Timestamp of rum.properties as recorded by initProps and by each change checkForUpdate
     * reports.
     */
    private static long lastModifiedTime;

    /**
     * Most recent file size read by checkForUpdate under its lock (or by initProps at start).
     */
    private static long length;

    /**
     * File size stored when checkForUpdate last reported a change; compared with length to decide
     * the next result.
     */
    private static long lastSize;
    
    /**
     * Builds the configuration at most once and then runs every update method to fill the static
     * fields. A null basePath leaves everything untouched, so a later call with a real path can
     * still initialise.
     */
    static void initProps(String basePath) {
        try {
            // The unlocked check skips the lock once configFile exists; the second check inside
            // the lock stops two threads from both building it.
            if (configFile == null) {
                synchronized (RumPropsManager.class) {
                    if (configFile == null && basePath != null) {
                            WEB_INF_PATH = basePath + File.separator + "WEB-INF" + File.separator;
                            String libPath = basePath + File.separator + "WEB-INF" + File.separator + "lib" + File.separator.replace("\\", File.separator);
                            // If the constructor throws while loading the file, configFile stays
                            // null and the outer catch logs the message, so a later call can try
                            // again.
                            configFile = new PropertiesConfiguration(libPath + "rum.properties");
                            FileChangedReloadingStrategy fileChangedReloadingStrategy = new FileChangedReloadingStrategy();
                            configFile.setReloadingStrategy(fileChangedReloadingStrategy);

                        // Seeds the size and timestamp baselines that checkForUpdate compares
                        // against; these read the file under LogbackUtils.EG_LOG_HOME, not under
                        // basePath.
                        length = getLastSize();
                        lastSize = getLastSize();
                        lastModifiedTime = getLastModifiedTime();

                    // All updates run inside the lock and only on the first successful
                    // initialisation; later refreshes happen only when an update method is called
                    // again on its own.
                    updateResourceDetailsConfig(); 
                    updateFileSizeDetails();
                    updateCorePoolSize();
                    updateMaxPoolSize();
                    updateKeepAliveTime();
                    updateQueueCapacity();
                    updateServiceConfig();
                    // Parses Index_Position_Of_IP_To_Be_Considered as an int; the call on the
                    // later line reads the same key again but keeps it as a trimmed String.
                    updateIndexPositionOfIPToBeConsidered();
                    updateClientIPRequestHeaderName();
                    updateDefaultConfig();
                    updateInactiveSiteTime();
                    updateRDRandRMDBeanClearTime();
                    updateAggrColl();
                    updateBlockedSiteList();
                    updateReferrerPolicy();
                    updateCSPHPolicy();
                    updatePermissionPolicy();
                    updateSamplestobeconsidered();
                    updateIndexPositionofIPToBeConsidered();
                    updateCSPHEnable();
                    updateCSRFPreventionFilter();
                    updateRefererCheck();
                    updateAllowedRefererHosts();
                    updateParamQueryBufferLength();
                    updateCSSFilterEnabled();
                    updateSQLInjPrevFilterEnabled();
                    updateSkipParams();
                    updateSkipPwdParams();
                    updateInactiveSiteTimeBeacon();
                    updateRemoveAgentRqsMonitoringThreshold();
                    updateHashMapSortByCriteria();
                    updateDisableAjax();
                    updateDisableIframe();
                    updateDisableVirtualPage();
                    updateDisableErrorDetails();
                    updateNoOfRequestPerSec();
                }
                } 
            } 
        } catch (Exception e) {
            // Only the message goes to the error log; the full stack trace is written at trace
            // level.
            PropFilesTracker.logger.error("Error in local rum properties configuration : " + e.getMessage());
            PropFilesTracker.logger.trace("Error in local rum properties configuration", e);
        }
    }
    
    /**
     * The property is in minutes and is stored in milliseconds: "45" gives 45 × 60000 = 2,700,000.
     * An absent key (null trim) or non-numeric text falls back to 1,800,000, which is 30 minutes.
     */
    public static void updateRemoveAgentRqsMonitoringThreshold() {
        try {
            removeAgentRqsMonitoringThreshold=60000*Long.parseLong(getProperty("Agent_Requests_Monitoring_Threshold").trim());
        }catch(Exception e) {
            PropFilesTracker.logger.error("Error in updating Agent Requests Monitoring Threshold {}",e.getMessage());
            removeAgentRqsMonitoringThreshold = 1800000;
        }
    }
    public static long getRemoveAgentRqsMonitoringThreshold() {
        return removeAgentRqsMonitoringThreshold;
    }
    public static int getMappedSitesCount()
    {
        return mappedSites.size();
    }
    
    /**
     * A present key is stored trimmed; an absent key, or any exception such as a non-String value,
     * gives "pageLoadTime".
     */
    public static void updateHashMapSortByCriteria() {
        try {
            String rule = getProperty("Others_Descriptor_Aggregation_Sort_Rule");
            if( rule !=null ) {
                OthersDescriptorSortRule= rule.trim();
                
            } else {
                OthersDescriptorSortRule =  "pageLoadTime";
            }
        }catch(Exception e) {
            OthersDescriptorSortRule = "pageLoadTime";
        }
    }
    public static String getHashMapSortByCriteria() {
        return OthersDescriptorSortRule;
    }
    
    /**
     * An absent key makes trim throw, so the policy becomes the empty string and only a trace line
     * is logged.
     */
    public static void updateReferrerPolicy() {
        try {
            referrerPolicy = getProperty("RR.referrer-policy").trim();
        }catch(Exception e) {
            PropFilesTracker.logger.trace("Error in updating Referrer Policy {}",e.getMessage());
            referrerPolicy = "";
        }
    }
    
    public static String getReferrerPolicy() {
        return referrerPolicy;
    }
    public static ArrayList getPermissionPolicy() {
        return permissionPolicy;
    }
    /**
     * The field is replaced by whatever getPropertyList returns, which handles its own exceptions
     * and returns null for an absent key; the eight "()" entries are added only if that call
     * throws.
     */
    public static void updatePermissionPolicy() {
        permissionPolicy = new ArrayList();
        try {
            permissionPolicy = getPropertyList("Permission-Policy");
        }catch(Exception e) {
            PropFilesTracker.logger.error("Error in updating Permission Policy {}",e.getMessage());
            permissionPolicy.add("()");
            permissionPolicy.add("()");
            permissionPolicy.add("()");
            permissionPolicy.add("()");
            permissionPolicy.add("()");
            permissionPolicy.add("()");
            permissionPolicy.add("()");
            permissionPolicy.add("()");

        }
    }
    
    public static String  getCSPHPolicy() {
        return securityPolicy;
    }
    /**
     * An absent key makes trim throw, which substitutes a same-origin default policy with a
     * CSPReporting report URI.
     */
    public static void updateCSPHPolicy() {
        try {
            securityPolicy = getProperty("securityPolicy").trim();
        }catch(Exception e) {
            PropFilesTracker.logger.error("Error in updating CSPH Policy {}",e.getMessage());
            securityPolicy = "default-src 'self'; report-uri CSPReporting";
        }
    }
    public static String getIndexPositionofIPToBeConsidered() {
        return indexPositionOfIPToBeConsidered;
    }
    /**
     * Stores the raw trimmed text; "0" is used when the key is absent. The int form of the same
     * key is kept separately in indexToBeConsidered.
     */
    public static void updateIndexPositionofIPToBeConsidered() {
        try {
            indexPositionOfIPToBeConsidered = getProperty("Index_Position_Of_IP_To_Be_Considered").trim();
        }catch(Exception e) {
            PropFilesTracker.logger.error("Error in updating Index Position of IP To Be Considered {}",e.getMessage());
            indexPositionOfIPToBeConsidered = "0";
        }
    }
    public static String getSamplestobeconsidered() {
        return samplestobeconsidered;
    }
    /**
     * Kept as a String; the fallback "0" is used when the key is absent.
     */
    public static void updateSamplestobeconsidered() {
        try {
            samplestobeconsidered = getProperty("no_of_samples_to_be_considered").trim();
        }catch(Exception e) {
            PropFilesTracker.logger.error("Error in updating No of Samples to be considered {}",e.getMessage());
            samplestobeconsidered = "0";
        }
    }
    public static String getNoOfRequestPerSec() {
        return noOfRequestPerSec;
    }
    public static String getCSPHEnable() {
        return enableCSPH;
    }
    /**
     * Stored as text, not parsed, so callers compare the string; an absent key gives "false".
     */
    public static void updateCSPHEnable()
    {
        try {
            String enabledCSPH_temp = getProperty("includeContentSecurityPolicy");
            enabledCSPH_temp = enabledCSPH_temp.trim();
            enableCSPH = enabledCSPH_temp;
        }
        catch (Exception e) {
            PropFilesTracker.logger.error("Error in updating Enable CSPH Flag {}",e.getMessage());
            enableCSPH = "false";
        }
    }
    /**
     * Kept as a String; an absent key or read failure gives "0".
     */
    public static void updateNoOfRequestPerSec()
    {
        try {
            noOfRequestPerSec = getProperty("no_of_request_per_sec").trim();

        } catch (Exception e) {
            PropFilesTracker.logger.error("Exception in noOfRequestPerSec {}",e.getMessage());
            noOfRequestPerSec= "0";
        }
    }
    public static  String getCSRFPreventionFilter()
    {
        return CSRFPreventionFilter;
    }

    /**
     * The four Security_Filters updates below share one pattern: the value is kept as trimmed text
     * and an absent key gives a fixed fallback string.
     */
    public static void updateCSRFPreventionFilter()
    {
        try {
            CSRFPreventionFilter = getProperty("Security_Filters.CSRFPreventionFilter").trim();
        }catch(Exception e) {
            PropFilesTracker.logger.error("Exception while updating CSRF Prevention Filter {} ",e.getMessage());
            CSRFPreventionFilter = "false";
        }

    }
    public static String getRefererCheck()
    {
        return RefererCheck;

    }
    public static void updateRefererCheck()
    {
        try {
            RefererCheck = getProperty("Security_Filters.RefererCheck").trim();
        }catch(Exception e) {
            PropFilesTracker.logger.error("Exception while updating Referer Check {} ",e.getMessage());
            RefererCheck = "false";
        }
    }
    public static String getAllowedRefererHosts()
    {
        return AllowedRefererHosts;
    }

    /**
     * Note the fallback here is the text "false" even though the setting names hosts.
     */
    public static void updateAllowedRefererHosts()
    {
        try {
            AllowedRefererHosts = getProperty("Security_Filters.AllowedRefererHosts").trim();
        }catch(Exception e) {
            PropFilesTracker.logger.error("Exception while updating Allowed Referer Hosts {} ",e.getMessage());
            AllowedRefererHosts = "false";
        }
    }
    public static String getParamQueryBufferLength()
    {
        return paramQueryBufferLength;
    }

    /**
     * An absent key gives "-1" as text; the value is not checked to be numeric.
     */
    public static void updateParamQueryBufferLength()
    {
        try {
            paramQueryBufferLength = getProperty("Security_Filters.ParamQueryBufferLength").trim();
        }catch(Exception e) {
            PropFilesTracker.logger.error("Exception while updating Param Query Buffer Length {} ",e.getMessage());
            paramQueryBufferLength = "-1";

        }

    }
    public static String getCSSFilterEnabled()
    {
        return CSSFilterEnabled;
    }
    /**
     * Reads the EnableXSSFilter key into the field named CSSFilterEnabled.
     */
    public static void updateCSSFilterEnabled()
    {
        try {
            CSSFilterEnabled = getProperty("Security_Filters.EnableXSSFilter").trim();
        } catch (Exception e) {
            PropFilesTracker.logger.error("Exception while updating CSS Filter Enabled {} ",e.getMessage());
            CSSFilterEnabled = "false";
        }
    }
    public static String getSQLInjPrevFilterEnabled()
    {
        return SQLInjPrevFilterEnabled;
    }
    public static void updateSQLInjPrevFilterEnabled()
    {
        try {
            SQLInjPrevFilterEnabled = getProperty("Security_Filters.SQLInjectionPreventionFilter").trim();
        } catch(Exception e)
        {
            PropFilesTracker.logger.error("Exception while updating SQL InjPrev Filter Enabled {} ",e.getMessage());
            SQLInjPrevFilterEnabled = "false";
        }
    }
    public static String getSkipParams()
    {
        return SkipParams;

    }
    /**
     * Unlike most updates, a failure here only logs, so the field keeps its earlier value, which
     * is null before the first successful read.
     */
    public static void updateSkipParams()
    {
        try {
            SkipParams = getProperty("Filter_Skip_Parameters.Params").trim();
        } catch(Exception e)
        {
            PropFilesTracker.logger.error("Exception while updating Skip {} ",e.getMessage());
        }
    }
    public static String getSkipPwdParams()
    {
        return SkipPwdParams;
    }
    /**
     * Same as updateSkipParams: on failure the earlier value, initially null, is kept.
     */
    public static void updateSkipPwdParams()
    {
        try {
            SkipPwdParams = getProperty("Filter_Skip_Parameters.password").trim();
        } catch(Exception e)
        {
            PropFilesTracker.logger.error("Exception while updating Skip Password {} ",e.getMessage());
        }

    }

    public static boolean isAggrColl() {
        return AggrColl;
    }

    public static long getRDRandRMDBeanClearTime() {
        return RDRandRMDBeanClearTime;
    }

    public static long getInactiveSiteTime() {
        return inactive_site_time_difference;
    }
    
    public static long getInactiveSiteTimeBeacon() {
        return inactive_site_time_difference_beacon;
    }
    
    public static boolean getDisableErrorDetails() {
        return DisableErrorDetails;
    }
    
    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; "yes", "1" or an absent
     * key all give false.
     */
    public static void updateDisableErrorDetails() {

        try {
            String data = getProperty("DisableErrorDetails").trim();
            if(data != null && data.length() > 0) {
                DisableErrorDetails = Boolean.parseBoolean(data);
            }
            else {
                DisableErrorDetails = false;
            }
        } catch (Exception e) {
            PropFilesTracker.logger.trace("Error in parsing DisableErrorDetails"+e.getMessage());
            DisableErrorDetails = false;

        }

    }
    /**
     * Minutes in the file become milliseconds: "10" gives 10 × 60 × 1000 = 600,000. Empty text or
     * any failure gives 1800 × 1000 = 1,800,000.
     */
    public static void updateRDRandRMDBeanClearTime() {   
        try {
            String data = getProperty("RDRandRMDBeanClearTime").trim();
            if(data != null && data.length() > 0) {
                RDRandRMDBeanClearTime = Long.parseLong(data)*60*1000;
            }
            else {
                RDRandRMDBeanClearTime = 1800 * 1000; 
            }
        } catch (Exception e) {
            PropFilesTracker.logger.trace("error in parsing RDRandRMDBeanClearTime"+e.getMessage());
            RDRandRMDBeanClearTime = 1800 * 1000;

        }
    }

    public static ArrayList getBlockedSiteList() {
        return blockedSiteList;
    }

    /**
     * A missing key gives null from getPropertyList rather than an exception; only an exception
     * keeps the earlier list.
     */
    public static void updateBlockedSiteList()
    {
        try {
            blockedSiteList = getPropertyList("blocked_sites");
        } catch (Exception e) {
            PropFilesTracker.logger.trace("error in parsing blocked site list");

        }
    }


    /**
     * The number is stored exactly as written, with no unit conversion; empty, absent or
     * non-numeric values give 3600.
     */
    public static void updateInactiveSiteTime() 
    {   
        try {
            String data =  getProperty("inactive_site_time_difference").trim();
            if(data != null && data.length() > 0) {
                inactive_site_time_difference =Long.parseLong(data);

            }
            else {
                inactive_site_time_difference = 3600;
            }
        } catch (Exception e) {
            PropFilesTracker.logger.trace("error in parsing inactive_site_time_difference");
            inactive_site_time_difference =3600;
        }
    }
    
    /**
     * Same as updateInactiveSiteTime with its own key; the fallback is 43200, and its trace
     * message names the non-beacon key.
     */
    public static void updateInactiveSiteTimeBeacon() 
    {   
        try {
            String data =  getProperty("inactive_site_time_difference_beacon").trim();
            if(data != null && data.length() > 0) {
                inactive_site_time_difference_beacon =Long.parseLong(data);
            }
            else {
                inactive_site_time_difference_beacon = 43200;
            }
        } catch (Exception e) 
        {
            PropFilesTracker.logger.trace("error in parsing inactive_site_time_difference");
            inactive_site_time_difference_beacon =43200;
        }
    }
    /**
     * Returns the WEB-INF folder path built by initProps, ending in a separator, or null before
     * initialisation.
     */
    public static String getRumCollectorPath()
    {
        
           return WEB_INF_PATH; 
    }

    public static long getLargeFileSize() {
        return largeFileSize;
    }

    public static long getVeryLargeFileSize() {
        return VeryLargeFileSize;
    }

    public static boolean getDisableIframe() {
        return DisableIframe;
    }

    public static boolean getDisableAjax() {
        return DisableAjax;
    }

    public static boolean getDisableVirtualPage() {
        return DisableVirtualPage;
    }

    /**
     * Each size is parsed on its own, so a bad large_files value does not disturb
     * very_large_files. Integer.parseInt rejects values beyond the int range, which then fall back
     * to 300 and 1000.
     */
    public static void updateFileSizeDetails() {
        try {
            String data = getProperty("large_files").trim();
            if(data != null && data.length() > 0) {
                largeFileSize = Integer.parseInt(data); 
            }
            else {
                largeFileSize = DEFAULT_LARGE_FILE_SIZE;
                    }
        } catch (Exception e) {
            PropFilesTracker.logger.trace("error in parsing large file size");
            largeFileSize = DEFAULT_LARGE_FILE_SIZE;

        }
        
        try {
            String data = getProperty("very_large_files").trim();
            if(data != null && data.length() > 0) {
                VeryLargeFileSize = Integer.parseInt(data); 
            }
            else {
                VeryLargeFileSize = DEFAULT_VERY_LARGE_FILE_SIZE;
            }
        } catch (Exception e) {
            PropFilesTracker.logger.trace("error in parsing large file size");
            VeryLargeFileSize = DEFAULT_VERY_LARGE_FILE_SIZE;

        }
    }          

    /**
     * True when the ignore map holds "All" or exactly this name; the lookup is case-sensitive, so
     * "Shop" does not match a stored "shop". A null name is never ignored.
     */
    public static boolean isIgnoreRDData(String data) {
        if(data == null)
            return false;
        if(!(ignoreRDSites.containsKey("All") || ignoreRDSites.containsKey(data)))
            return false;
        return true;
    }

    /**
     * Rebuilds the ignore map from ignore_Resource_Details_Data, scanning entries in order.
     * Reaching "All" stops the scan and ignores every site; reaching "none" empties the map and
     * stops, so ["a","none","b"] ends with nothing ignored.
     */
    static void updateResourceDetailsConfig() {
        HashMap sitesToBeIgnored = null;
        
        sitesToBeIgnored = new HashMap();
        try
        {

            ArrayList resourceDetailsList = getPropertyList("ignore_Resource_Details_Data");
            System.out.println("resourceDetailsList : "+resourceDetailsList);

            if(resourceDetailsList != null)
            {

                for(int i = 0; i < resourceDetailsList.size(); i++)
                {

                    String data = (String)resourceDetailsList.get(i);
                    // "All" and "none" match in any letter case, while other entries are stored
                    // exactly as listed.
                    if(data.equalsIgnoreCase("All"))
                    {

                        sitesToBeIgnored.put("All", "true");

                        return;

                    }
                    else
                    if(data.equalsIgnoreCase("none"))
                    {

                        sitesToBeIgnored.clear();
                        return;

                    }
                    else
                    {

                        sitesToBeIgnored.put(data, "true");

                    }
                }

            }
        }
        catch (Exception e)
        {

           e.printStackTrace();
        }
        finally
        {
            // Runs even after the early returns and after an exception, so the partly or fully
            // built map always replaces the old one in a single assignment.
            ignoreRDSites = sitesToBeIgnored;
            
        }
    }


    /**
     * Returns the raw value stored in "rum.properties" for the given key, cast to a String.
     */
    public static String getProperty(String propName) {
        // An absent key yields null, which is what turns the trim calls in the update methods into
        // their catch fallbacks; a non-String value makes this cast throw ClassCastException.
        return (String) configFile.getProperty(propName);
    }

    /**
     * An exception only logs, so the flag keeps its earlier value, false until first set.
     */
    public static void updateAggrColl()
    {
        try 
        {
            String aggrCollKey = getProperty("AggrColl").trim();

            if(aggrCollKey != null && aggrCollKey.length() > 0)
            {
                AggrColl = Boolean.parseBoolean(aggrCollKey); 
            }
            else
            {
                AggrColl = false;
            }
        }
        catch (Exception e)
        {
            PropFilesTracker.logger.trace("error in parsing Aggregate Collector Flag");

        }
    }

    /**
     * The four thread-pool updates share this pattern: empty text or any parse failure gives the
     * class default, here 8.
     */
    public static void updateCorePoolSize() {
        try {
            String corePoolSize = getProperty("corePoolSize").trim();
            if(corePoolSize != null && corePoolSize.length() > 0) {
                threadCorePoolSize = Integer.parseInt(corePoolSize); 
            }
            else {
                threadCorePoolSize = DEFAULT_THREAD_CORE_POOL_SIZE;
            }
        } catch (Exception e) {
            PropFilesTracker.logger.trace("error in parsing Core Pool Size");
            threadCorePoolSize = DEFAULT_THREAD_CORE_POOL_SIZE;

        }
    }
    
    public static int getThreadQueueCapacity() {
        return threadQueueCapacity;
    }
    public static int getThreadCorePoolSize() {

        return threadCorePoolSize;

    }

    public static void updateMaxPoolSize() {

        try {
            String maxPoolSize = getProperty("maxPoolSize").trim();
            if(maxPoolSize != null && maxPoolSize.length() > 0) {
                threadMaxPoolSize = Integer.parseInt(maxPoolSize); 
            }
            else {
                threadMaxPoolSize = DEFAULT_THREAD_MAX_POOL_SIZE;

            }
        } catch (Exception e) {
            PropFilesTracker.logger.trace("error in parsing Max Pool Size, hence using default value");
            threadMaxPoolSize = DEFAULT_THREAD_MAX_POOL_SIZE;

        }
    }

    /**
     * The local list shadows the static field, so the field is written through the class name; in
     * the catch block the local is out of scope and the name refers to the field.
     */
    public static void updateClientIPRequestHeaderName() {
        try {
            ArrayList headerNamesList = getPropertyList("Client_IP_Header_To_Read");
            if(headerNamesList != null && headerNamesList.size()>0) {
                RumPropsManager.headerNamesList = headerNamesList; 
            }
            else {
                RumPropsManager.headerNamesList =new ArrayList();
            }
        } catch (Exception e) {
            PropFilesTracker.logger.trace("error in parsing , headerNamesList hence using default value");
            headerNamesList =new ArrayList();

        }
    }

    public static ArrayList getClientIPRequestHeaderName() {
        return headerNamesList;
    }
    /**
     * Integer form of the same key read by updateIndexPositionofIPToBeConsidered; an absent or
     * non-numeric value gives 0.
     */
    public static void updateIndexPositionOfIPToBeConsidered() {
        try {
            String indexPositionOfIPToBeConsidered = getProperty("Index_Position_Of_IP_To_Be_Considered").trim();
            if(indexPositionOfIPToBeConsidered != null && indexPositionOfIPToBeConsidered.length() > 0) {
                RumPropsManager.indexToBeConsidered = Integer.parseInt(indexPositionOfIPToBeConsidered); 
            }
            else {
                indexToBeConsidered =DEFAULT_INDEX_TO_BE_CONSIDERED;
            }
        } catch (Exception e) {
            indexToBeConsidered =DEFAULT_INDEX_TO_BE_CONSIDERED;
            PropFilesTracker.logger.trace("Error in getting IndexPositionOfIPToBeConsidered, hence using default values");
        }
    }
    public static int getIndexPositionOfIPToBeConsidered() {
        return indexToBeConsidered;
    }
    public static int getThreadMaxPoolSize() {

        return threadMaxPoolSize;
    }

    /**
     * Parsed as a long with no unit conversion; any failure gives 0.
     */
    public static void updateKeepAliveTime() {
        try {
            String keepAliveTime = getProperty("keepAliveTime").trim();
            if(keepAliveTime != null && keepAliveTime.length() > 0) {
                threadKeepAliveTime = Long.parseLong(keepAliveTime); 
            }
            else {
                threadKeepAliveTime =DEFAULT_THREAD_KEEP_ALIVE_TIME;
            }
        } catch (Exception e) {
            PropFilesTracker.logger.trace("error in parsing Keep Alive Time, hence using default value");
            threadKeepAliveTime =DEFAULT_THREAD_KEEP_ALIVE_TIME;

        }
    }


    public static long getKeepAliveTime() {

        return threadKeepAliveTime;

    }
    
    /**
     * The three Disable_ flags share this pattern: only "true" in any case enables one, and any
     * failure is logged as a warning and leaves it false.
     */
    public static void updateDisableIframe() {

        try {
            String data = getProperty("Disable_Iframe").trim();
            if(data != null && data.length() > 0) {
                DisableIframe = Boolean.parseBoolean(data);
            }
            else {
                DisableIframe = false;
            }
        } catch (Exception e) {
            PropFilesTracker.logger.warn("error in parsing Disable_Iframe hence using Parsing");
            DisableIframe = false;
        }

    }
    
    public static void updateDisableAjax() {
        try {
            String data = getProperty("Disable_Ajax").trim();
            if(data != null && data.length() > 0) {
                DisableAjax = Boolean.parseBoolean(data);
            }
            else {
                DisableAjax = false;
            }
        } catch (Exception e) {
            PropFilesTracker.logger.warn("error in parsing Disable_Ajax hence using Parsing");
            DisableAjax = false;
        }
    }
    public static void updateDisableVirtualPage() {
        try {
            String data = getProperty("Disable_VirtualPage").trim();
            if(data != null && data.length() > 0) {
                DisableVirtualPage = Boolean.parseBoolean(data);
            }
            else {
                DisableVirtualPage = false;
            }
        } catch (Exception e) {
            PropFilesTracker.logger.warn("error in parsing Disable_VirtualPage hence using Parsing");
            DisableVirtualPage = false;
        }
    }
    
    /**
     * Scans every key for "-slowCutOff" and builds one ServiceConfig per site prefix from the
     * sibling keys sharing that prefix. Each sibling has its own fallback, so one bad entry does
     * not drop the site.
     */
    public static void updateServiceConfig() {


        String timezone = null;
        String filterUrlPatterns = null;
        String componentName = null;
        String url_level = null;
        String AggrCollServConf = null;

        try
        {

            for(Iterator i = configFile.getKeys(); i.hasNext();) {
                ServiceConfig serviceConfig = new ServiceConfig();
                String propertyKey = (String)i.next();
                // Only keys containing "-slowCutOff" start a site entry; the ServiceConfig created
                // for any other key is discarded.
                if(propertyKey.contains("-slowCutOff")) {

                    // Cuts at the last hyphen, so "a-b-slowCutOff" yields the prefix "a-b".
                    String dataKey = propertyKey.substring(0,propertyKey.lastIndexOf("-"));

                    try {
                        filterUrlPatterns = getProperty(dataKey+"-filterUrlPatterns").trim();

                    } catch (Exception e) {

                        filterUrlPatterns = new String("None");
                    }
                    try {
                        // The bare prefix key is read as the time zone without trimming; if the
                        // read throws, the current date and time, formatted with the pattern
                        // shown, are stored instead.
                        timezone = getProperty(dataKey);

                    } catch (Exception e) {
                        Date dateInstance = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-dd-MM HH:mm:ss");
                        timezone = formatter.format(dateInstance);
                    }


                    double slowCutOff, toleratingCutOff;


                    try {
                        // Fallbacks are 4000 for the slow cut-off and 16000 for the tolerating
                        // cut-off when the key is absent or not a number.
                        slowCutOff = Double.parseDouble(getProperty(dataKey+"-slowCutOff").trim());

                    } catch (Exception e) {
                        
                        slowCutOff = 4000;
                    }


                    try {
                        toleratingCutOff = Double.parseDouble(getProperty(dataKey+"-toleratingCutOff").trim());

                    } catch (Exception e) {
                        toleratingCutOff = 16000;
                    }



                    try {
                        // The raw value is kept; the getPropertyList call discards its result and
                        // only normalises the stored list form, which may save the file. If
                        // reading throws, "1,2" is used.
                        url_level = getProperty(dataKey+"-url_level");
                        getPropertyList(dataKey+"-url_level");

                    } catch (Exception e) {

                        url_level = new String("1,2");


                    }
                    
                    try {
                        AggrCollServConf = getProperty(dataKey+"-AggrColl").trim();
                    }
                    catch(Exception e)
                    {
                        AggrCollServConf = "false";
                    }
                    


                    try {
                        componentName = getProperty(dataKey.concat("-componentName"));
                        componentName =  componentName.trim();
                    } catch (Exception e1) {
                    }
                    
                    try {
                        
                        getProperty(dataKey.concat("-AggrColl")).trim(); // a site without the key is not mapped
                        // The contains check keeps repeat runs from adding the same key twice.
                        if(!(mappedSites.contains(propertyKey)))    
                            mappedSites.add(propertyKey);
                    } catch (Exception e1) {
                    }

                    serviceConfig.setComponentName(componentName);
                    serviceConfig.setTimezone(timezone);
                    serviceConfig.setFilterURLPattern(filterUrlPatterns); 
                    serviceConfig.setSlowCutOff(slowCutOff);
                    serviceConfig.setToleratingCutOff(toleratingCutOff);
                    serviceConfig.setUrl_level(url_level);
                    serviceConfig.setAggrColl(AggrCollServConf);
                    // Replaces any earlier config with the same prefix.
                    serviceConfigMap.put(dataKey, serviceConfig);

                }
            }

        } catch (Exception e)
        {
            System.err.println("error in getting config for service name");
        }
        
    }
    public static ServiceConfig getServiceConfig(String serviceName) {
        return  serviceConfigMap.get(serviceName);
    }
    /**
     * Same pattern as the other pool settings; empty text or a parse failure gives 50.
     */
    public static void updateQueueCapacity() {
        try {
            String queueCapacity = getProperty("queueCapacity").trim();
            if(queueCapacity != null && queueCapacity.length() > 0) {
                threadQueueCapacity = Integer.parseInt(queueCapacity); 
            }
            else {
                threadQueueCapacity = DEFAULT_THREAD_QUEUE_CAPACITY;

            }
        } catch (Exception e) {
            PropFilesTracker.logger.trace("error in parsing Queue Capacity");
            threadQueueCapacity = DEFAULT_THREAD_QUEUE_CAPACITY;
            PropFilesTracker.logger.trace("threadQueueCapacity  {} ",threadQueueCapacity);

        }
    }

    /**
     * Returns a property as a list, or null when the key is absent or holds another type. A
     * comma-separated String is split and the list form is saved back to the file. A String with
     * no usable commas comes back as a one-element list holding the untrimmed text. A stored
     * ArrayList containing empty strings is cleaned and saved. Reading a value can therefore
     * rewrite rum.properties.
     */
    @SuppressWarnings("rawtypes")
    public static ArrayList getPropertyList(String propName) {

        ArrayList valueList = null;

        try
        {
            Object valueObj = configFile.getProperty(propName);

            if(valueObj instanceof String) {

                String property = (String) valueObj;
                valueList = parsePropertyList(property);

                if(valueList != null && valueList.size() > 0)
                {
                    // Persists the parsed list, so the next read sees an ArrayList instead of the
                    // String.
                    setProperty(propName, valueList);
                }
                else
                {
                    // Reached for text with no comma, or text such as ",," whose tokens are all
                    // empty; either way the original String becomes the single element.
                    valueList = new ArrayList();
                    valueList.add(property);
                }

            }
            else if(valueObj instanceof ArrayList)
            {
                valueList = (ArrayList) valueObj;
                // Only lists with at least one empty entry are cleaned and saved again; other
                // lists are returned as stored.
                if(valueList.contains("")) {
                    valueList = validatePropertyValue(valueList);
                    setProperty(propName, valueList);
                }
            }
        }
        catch (Exception e)
        {
            PropFilesTracker.logger.trace("Exception occured while reading data from rum properties file: {} ", e);
        }

        return valueList;
    }

    /**
     * The four tracking-period getters read a delay key named in RumConstants and fall back to its
     * DEFAULT_TRACKING_PERIOD when the value is missing or not a whole number.
     */
    static long getLogBackTrackingPeriod(){
        return stringToLong(RumPropsManager.getProperty(RumConstants.LOGBACK_DELAY),RumConstants.DEFAULT_TRACKING_PERIOD);
    }

    static long getXMLTrackingPeriod(){
        return stringToLong(RumPropsManager.getProperty(RumConstants.XML_DELAY),RumConstants.DEFAULT_TRACKING_PERIOD);
    }

    static long getMMDBTrackingPeriod(){
        return stringToLong(RumPropsManager.getProperty(RumConstants.MMDB_DELAY),RumConstants.DEFAULT_TRACKING_PERIOD);
    }

    static long getRUMPropsTrackingPeriod(){
        return stringToLong(RumPropsManager.getProperty(RumConstants.RUM_DELAY),RumConstants.DEFAULT_TRACKING_PERIOD);
    }


    /**
     * Despite the parameter name, this parses a value, not a key; Long.valueOf throws on null or
     * non-numeric text, which selects the default.
     */
    public static long stringToLong(String propName, long defaultValuePeriod) 
    {
        long trackingPeriod = 0;

        try
        {
            trackingPeriod = Long.valueOf(propName);
        }
        catch (Exception e)
        {
            trackingPeriod = defaultValuePeriod;
        }
        return trackingPeriod; 
    }


    /**
     * Returns null when the text has no comma, otherwise the trimmed non-empty tokens: " a , b ,,
     * c" gives [a, b, c]. Text made only of commas gives an empty list.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static ArrayList parsePropertyList(String propertyValue) 
    {
        ArrayList valueList = null;
        try
        {
            if(propertyValue.indexOf(",")>-1){
                valueList = new ArrayList();
                StringTokenizer propertyTokens = new StringTokenizer(propertyValue, ",");
                while(propertyTokens.hasMoreElements())
                {
                    String propertyToken = ((String)propertyTokens.nextElement()).trim();
                    if(propertyToken.length() > 0)
                    {
                        valueList.add(propertyToken);
                    }
                }
            }
        }
        catch (Exception e)
        {
            PropFilesTracker.logger.trace("Exception occured while parsing :{} ", e); 
        }
        return valueList;
    }

    /**
     * Removes empty strings from the given list in place and returns that same list. A non-String
     * element makes the cast throw, which is logged, and the list is returned cleaned only up to
     * that point.
     */
    @SuppressWarnings("rawtypes")
    public static ArrayList validatePropertyValue(ArrayList valueList)
    {
        try
        {
            ListIterator value = valueList.listIterator();
            while (value.hasNext()) 
            {
                if(((String)value.next()).length() < 1) 
                { 
                    value.remove();
                } 
            }
        }
        catch (Exception e)
        {
            PropFilesTracker.logger.trace("Exception occured while validating list property :{} ", e); 
        }
        return  valueList;
    }


    /**
     * Writes the value and saves the whole file at once; failures only reach the trace log, so the
     * in-memory value may differ from disk.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void setProperty(String key, ArrayList value)
    {
        try
        {
            configFile.setProperty(key, value);
            configFile.save();
        }
        catch (Exception e)
        {
            PropFilesTracker.logger.trace("Exception occured while updating rum properties file :{} ", e); 
        }
    }
   /**
    * Lockout period in minutes from ACC_LOCK.TP, clamped to 1 through 30: "0" gives 1 and "45"
    * gives 30. An absent or non-numeric value makes parseInt throw, giving 30.
    */
   public static int getTimePeriod()
    {
        int time = -1;
        try {
            time = Integer.parseInt(getProperty("ACC_LOCK.TP"));
            if(time < 1)
                time = 1;
            else if(time > 30)
                time=30;
        } catch (Exception e) {
            time = 30;
        }
        return time;
    }
    /**
     * Converts the lockout minutes to milliseconds; the default 30 gives 1,800,000. The cast to
     * long happens before multiplying.
     */
    public static long getUnlockTime()
    {
         return  (long)getTimePeriod() * 60 * 1000;
    }
    /**
     * Allowed failed logins from ACC_LOCK.NA, clamped to 3 through 10: "1" gives 3 and "20" gives
     * 10; an absent or bad value gives 3.
     */
    public static int getNumberOfAttemptLogin()
    {
        int number = -1;
        try {
            number = Integer.parseInt(getProperty("ACC_LOCK.NA"));
            if(number < 3)
                number=3;
            else if(number > 10)
                number=10;
        } catch (Exception e) {
            number=3;
        }
        
        return number;
    }
    /**
     * Lockout is on only when ACC_LOCK.AL is "true" or "yes" in any case, after trimming; an
     * absent key means off.
     */
    public static boolean isLockAttemptLogin()
    {
        boolean isLock = false;
        String property;
        property = getProperty("ACC_LOCK.AL");
        if(property!=null)
        {
            property = property.trim();
            if(property.length()>0 && (property.equalsIgnoreCase("true") || property.equalsIgnoreCase("yes") )){
                isLock = true;
            }
        }
        return isLock;
    }
    public static int getInvalidLoginAttemptCount()
    {
        String property;
        property = getProperty("INVALID_LOGIN_ATTEMPT.InvalidCount");
        return -1;
    }
    /**
     * Time of the last failed login in epoch milliseconds, or 0 when absent, blank or not a
     * number.
     */
    public static long getLastAttemptTime()
    {
        long value= 0;
        String property;
        property = getProperty("INVALID_LOGIN_ATTEMPT.LastAccessedTime");
        if(property!=null)
        {
            property = property.trim();
            if(property.length()>0){
                try{
                    value = Long.parseLong(property);  
                }catch(Exception e)
                {
                    value = 0;
                }
            }
            
            
        }
        return value;
    }
    /**
     * Returns "locked", "unlocked" or "unknown" from the stored failure count and last failure
     * time. With lockout off it stays "unknown".
     */
    public static String getLoginAttemptStatus()
    {
        String status = "unknown";
        if(!isLockAttemptLogin()) return status;
        // Refreshes the change-tracking fields; its true or false result is not used here.
        checkForUpdate();
        String property;
        int invalidLoginCount = 0;
        
        property = getProperty("INVALID_LOGIN_ATTEMPT.InvalidCount");
        if(property!=null && property.length()>0){
            try{
                invalidLoginCount = Integer.parseInt(property);
            }catch(Exception e)
            {
                invalidLoginCount = 0;
            }
        }
        long lastTime = getLastAttemptTime();
        // Example with a limit of 3 and a 30-minute period: 3 failures, the last 10 minutes ago,
        // gives "locked"; the same failures 40 minutes ago give "unlocked". An elapsed time
        // exactly equal to the period matches neither branch and leaves "unknown".
        if(invalidLoginCount>=getNumberOfAttemptLogin()){
            long difference = System.currentTimeMillis() - lastTime;
            if(difference<getUnlockTime())
            {
                status = "locked";
            }
            else if(difference>getUnlockTime()){
                
                status = "unlocked";
            }
        }
        else if(invalidLoginCount>0|| lastTime>0)
        {
            // Any recorded failure below the limit counts as unlocked; with no count and no time
            // stored the status stays "unknown".
            status = "unlocked";
        }
        
        return status;
    }
    /**
     * Records one failed login, or clears the record when resetAttempt is true, then saves the
     * file. Returns false without touching the file when lockout is off; otherwise true, even if
     * the save fails.
     */
    public static boolean setLoginAttempt(boolean resetAttempt)
    {
        boolean setProperty = false;
        if(!isLockAttemptLogin()){
            return setProperty;
        }
        // The class lock serialises the read-increment-write of the counter among threads in this
        // class loader.
        synchronized (RumPropsManager.class) {
            if(resetAttempt)
            {
                configFile.clearProperty("INVALID_LOGIN_ATTEMPT.InvalidCount");
                configFile.clearProperty("INVALID_LOGIN_ATTEMPT.LastAccessedTime");
            }
            else
            {
                String counter = "1";
                boolean reset = false;
                String property;
                // A last failure older than the lockout period starts the count again at 1; an
                // unparseable time does not force a reset.
                String lastAccessedTime = getProperty("INVALID_LOGIN_ATTEMPT.LastAccessedTime");
                if(lastAccessedTime!=null && lastAccessedTime.length()>0){
                    try{
                        long lastAccessedTimeValue = Long.parseLong(lastAccessedTime);
                        long difference = System.currentTimeMillis() - lastAccessedTimeValue;
                        if(difference>getUnlockTime())
                        {
                            reset = true;
                        }    
                    }catch(Exception e)
                    {
                        reset = false;
                    }
                }
                if(!reset)
                {
                    property = getProperty("INVALID_LOGIN_ATTEMPT.InvalidCount");
                    if(property!=null && property.length()>0)
                    {
                        try{
                             
                            int value = Integer.parseInt(property);
                            // Counts wrap instead of growing: with a limit of 3, a stored 2
                            // becomes 3, while a stored 3 becomes 1.
                            if(value<getNumberOfAttemptLogin()){
                                counter = String.valueOf(value+1);
                            }else
                            {
                                counter = "1";
                            }
                            
                            
                        }catch(Exception e)
                        {
                            e.printStackTrace();
                            counter = "1";
                        }
                    }else{
                         counter = "1";
                     }
                }
                property = counter;
                String TimeVal = String.valueOf(System.currentTimeMillis());
                // Both keys are cleared before setting, which replaces any list values left under
                // them with the single new values.
                configFile.clearProperty("INVALID_LOGIN_ATTEMPT.InvalidCount");
               
                configFile.clearProperty("INVALID_LOGIN_ATTEMPT.LastAccessedTime");
                configFile.setProperty("INVALID_LOGIN_ATTEMPT.InvalidCount", property);
                configFile.setProperty("INVALID_LOGIN_ATTEMPT.LastAccessedTime", TimeVal);

            }
            
          setProperty = true;
          try {
            // Save errors are only printed, so the new count may exist in memory but not on disk.
            configFile.save();
          } catch (Exception e) {
            e.printStackTrace();
          }
         }
        
        return setProperty;
    }
    /**
     * Reads the timestamp of rum.properties under LogbackUtils.EG_LOG_HOME; java.io.File returns 0
     * when the file does not exist.
     */
    public static long getLastModifiedTime() {
        String libPath = LogbackUtils.EG_LOG_HOME + File.separator + "WEB-INF" + File.separator + "lib" + File.separator.replace("\\", File.separator);
        File file = new File(libPath + "rum.properties");
        return file.lastModified();       
    }

    /**
     * Size in bytes of the same file, 0 when it does not exist.
     */
    public static long getLastSize() {
        String libPath = LogbackUtils.EG_LOG_HOME + File.separator + "WEB-INF" + File.separator + "lib" + File.separator.replace("\\", File.separator);
        File file = new File(libPath + "rum.properties");
        return file.length();     
    }

    /**
     * Reports whether the file's timestamp or size changed since the last reported change. The
     * unlocked first check is a fast path; the locked check repeats it against current values.
     */
    public static boolean checkForUpdate() {
        long lmt = getLastModifiedTime();
        long temp = getLastSize();
        // The fast path compares the current size with length, the size read at the last check.
        if (lmt == lastModifiedTime && temp == length) {
            return false;
        } else {
            synchronized (RumPropsManager.class) {
                long lastmt = getLastModifiedTime();
                length = getLastSize();
                // Inside the lock, length is overwritten first and then compared with lastSize,
                // the size stored at the last reported change; a match with an unchanged timestamp
                // means no change.
                if (lastmt == lastModifiedTime && lastSize == length) {
                    return false;
                } else {
                    lastModifiedTime = lastmt;
                    lastSize = length;
                    return true;
                }
            }
        }
    }
    
    /**
     * Classifies a session from its rumLastAccessTime attribute in epoch milliseconds; the session
     * must not be null. A missing attribute gives "unknown".
     */
    public static String getSessionStatus(HttpSession session) 
    {
        String sessionStatus = "unknown";
        
        Object sessionQueryObject = session.getAttribute("rumLastAccessTime");
        if(sessionQueryObject != null)
        {
           // Unboxing expects a Long; any other attribute type throws ClassCastException.
           long sessionAccessTime = (long)sessionQueryObject;
           
           long previousTimeDiff = System.currentTimeMillis() - sessionAccessTime; 
           
           // 15 × 60 × 1000 = 900,000 ms. A gap of exactly 900,000 matches neither branch, so the
           // status stays "unknown".
           long sessionInactiveTime = 15 * 60 * 1000; 
           
           
           if(previousTimeDiff > sessionInactiveTime) {
               sessionStatus = "inactive";
               
           }
           else if(previousTimeDiff < sessionInactiveTime)
               
           {
               sessionStatus = "active";
           }
           
        }
        return sessionStatus;
            
    }
    
    /**
     * Reads three limits named in RumConstants and passes them to ServiceStatistics; each one
     * falls back on its own, so one bad value does not affect the others.
     */
    public static void updateDefaultConfig() {
        
        try {
            int defaultMaxLimit = 0;
            String defaultMaxLimitStr = getProperty(RumConstants.DEFAULT_MAX_DD_LIMIT);
            // An absent or non-numeric limit gives 10.
            if(defaultMaxLimitStr != null) {
            try {
                    defaultMaxLimit = Integer.parseInt(defaultMaxLimitStr);
                } catch (Exception e) {
                    defaultMaxLimit = 10;
                }
            } else 
                defaultMaxLimit = 10;
            
            ServiceStatistics.setMaxDDLimit(defaultMaxLimit);
            
            int defalutMaxAllowedKeys = 0;
            String defaultMaxAllowedKeysStr = getProperty(RumConstants.DEFAULT_MAX_ALLOWED_KEYS);
            if(defaultMaxAllowedKeysStr != null) {
            try {
                    defalutMaxAllowedKeys = Integer.parseInt(defaultMaxAllowedKeysStr);
                    // Values above 500 are capped at 500, so "800" gives 500; absent or
                    // non-numeric gives 250. Values below 500, including negatives, pass through.
                    if(defalutMaxAllowedKeys >500)
                        defalutMaxAllowedKeys=500;
                } catch (Exception e) {
                    defalutMaxAllowedKeys = 250;
                }
            } else 
                defalutMaxAllowedKeys = 250;
            
            ServiceStatistics.setMaxAllowedKeys(defalutMaxAllowedKeys);
            
            long maxWaitDefault = 0;
            long defaultWaitTime = 1800000;
            String maxWaitDefaultStr = getProperty(RumConstants.DEFAULT_MAX_WAIT_TIME);
            if(maxWaitDefaultStr != null) {
            try {
                    maxWaitDefault = Long.parseLong(maxWaitDefaultStr);
                    // The value is in minutes and counts only above 30: "45" gives 45 × 60 × 1000
                    // = 2,700,000, while "20" or "30" keep 1,800,000.
                    if(maxWaitDefault >30)
                        defaultWaitTime = maxWaitDefault*60*1000;
                } catch (Exception e) {
                    defaultWaitTime = 1800000;
                }
            } else 
                defaultWaitTime = 1800000;
            
            ServiceStatistics.setMaxWaitDefaultTime(defaultWaitTime);
        } catch (Exception e) {
            PropFilesTracker.logger.trace("Exception occured while updating rum properties file :{} ", e); 

        }
    }
}
