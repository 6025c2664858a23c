/*
 * Runs as a timer task that checks one watched file's last-modified time against the value seen on
 * the previous run and, when the two differ, reloads the matching configuration. The action string
 * given at construction picks the file: logging properties, the MaxMind database, the geo-map XML
 * or the RUM properties. Two static maps are shared by every instance and map each key to its file
 * path and its last-seen time; the static block seeds three keys when the class loads. Each check
 * stores the new time before comparing, so one change triggers one reload, and a stored time of
 * zero or less only records the time.
 */
package com.eg;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.TimerTask;

public class TrackerTask extends TimerTask{
	// This property will be set only when the instance is created using parameterized instance
	private String action = null;

	/**
	 * Key to last observed modification time in milliseconds, shared by every TrackerTask, so each
	 * task only reads and rewrites the entry for its own key.
	 */
	final static HashMap<String, Long> trackingFileLastModTime = new HashMap<String, Long>();
	final static HashMap<String, String> trackingFilePath = new HashMap<String, String>();
	static {
		trackingFilePath.put(RumConstants.XML, RumConstants.GEO_MAP_XML);
		trackingFilePath.put(RumConstants.MMDB, RumConstants.GEO_MMDB_FILE);
		trackingFilePath.put(RumConstants.RUM_PROP, RumConstants.RUM_PROPERTIES);
		
		// A file missing at class load yields 0 here, so its first check only records the current
		// time and reloads nothing.
		trackingFileLastModTime.put(RumConstants.XML, getLastModifiedTime(RumConstants.GEO_MAP_XML));
		trackingFileLastModTime.put(RumConstants.MMDB, getLastModifiedTime(RumConstants.GEO_MMDB_FILE));
		trackingFileLastModTime.put(RumConstants.RUM_PROP, getLastModifiedTime(RumConstants.RUM_PROPERTIES));
	}

	// parameterized constructor
	public TrackerTask(String action) {
		this.action = action;
	}
	
	// non-parameterized constructor
	public TrackerTask() {
	
	}
	
	@Override
	public void run() {
		// Only these four keys act; any other action string makes the run do nothing.
		if(action.equals(RumConstants.LOGBACK)) {
			trackLogProps();
		}else if(action.equals(RumConstants.MMDB)) {
			trackMaxMindDB();
		}else if(action.equals(RumConstants.XML)) {
			trackGeoXML();
		}else if(action.equals(RumConstants.RUM_PROP)) {
			trackRumProps();
		}
	}
	
	private void trackLogProps() {
		try {
			long oldLastModifiedTime = TrackerTask.trackingFileLastModTime.get(RumConstants.LOGBACK);
			long newLastModifiedTime = TrackerTask.getLastModifiedTime(TrackerTask.trackingFilePath.get(RumConstants.LOGBACK));
			
			PropFilesTracker.logger.info("Checking logback properties file last modified time  "+oldLastModifiedTime+"  "+newLastModifiedTime);  //NOSONAR
			
			// The new time is stored before the comparison, so the next run compares against it
			// even if the reload below fails. Example: stored 5000, file now 7000, so the reload
			// runs and the map holds 7000; on the next run 7000 equals 7000 and nothing reloads.
			TrackerTask.trackingFileLastModTime.put(RumConstants.LOGBACK, newLastModifiedTime);
			// Zero or less means no time was recorded yet or the file was missing, so this cycle
			// only records the time.
			if(oldLastModifiedTime <= 0) {
				// When file time is not set , it will be set by default and it will be set again at next cycle
				return;
			}
			if(oldLastModifiedTime != newLastModifiedTime) {
				PropFilesTracker.logger.info("Changes detected for logback properties file for "+TrackerTask.trackingFilePath.get(RumConstants.LOGBACK));
				Properties logProps = new Properties();
				try
				{
					BufferedInputStream in = new BufferedInputStream(new FileInputStream(TrackerTask.trackingFilePath.get(RumConstants.LOGBACK)));
					// Reads the changed file as key=value pairs and hands the whole set to
					// LogbackManager in one call.
					logProps.load(in);
					
					LogbackManager.updateLogProps(logProps);
				} catch (IOException e) {
					PropFilesTracker.logger.error("Error in file detection ",e);
				}
				
				logProps.clear(); // To clear the properties for further reloading
			}
		}catch (Exception e) {
			// Catching Exception and then Throwable keeps every failure inside run(); a TimerTask
			// that throws stops its Timer thread, which would end all later checks.
			PropFilesTracker.logger.error("Error in Task Tracking Log Properties files ",e);
		}catch(Throwable t) {
			PropFilesTracker.logger.error("Error in Task Tracking Log Properties files ");
		}
	}
	
	/**
	 * Returns 0 for a null or empty path, and File.lastModified also gives 0 when the file does
	 * not exist or cannot be read.
	 */
	static long getLastModifiedTime(String pathName) {
		long lastModifiedTime = 0;
		try {
			String filePathName = pathName;
			if(filePathName != null && filePathName.length()>0) {
				File seekFile = new File(filePathName);
				lastModifiedTime = seekFile.lastModified();
			}
		}catch (Exception e) {
			PropFilesTracker.logger.error("Error in getting last modified time for file in path {} ",pathName);
		}
		return lastModifiedTime;
	}
	
	private void trackMaxMindDB() {

		try {
			long oldLastModifiedTime = TrackerTask.trackingFileLastModTime.get(RumConstants.MMDB);
			long newLastModifiedTime = getLastModifiedTime(TrackerTask.trackingFilePath.get(RumConstants.MMDB));
			PropFilesTracker.logger.info("Checking mmdb file last modified time  "+oldLastModifiedTime+"  "+newLastModifiedTime);
			
			TrackerTask.trackingFileLastModTime.put(RumConstants.MMDB, newLastModifiedTime);

			if(oldLastModifiedTime <= 0) {
				// When file time is not set , it will be set by default and it will be set again at next cycle
				return;
			}

			if(oldLastModifiedTime != newLastModifiedTime) {
				// The database reload runs on a separate thread, so this timer run returns at once
				// instead of waiting for it.
				geoMaxMindUpdater();
			}
			
		}catch (Exception e) {
			PropFilesTracker.logger.error("Error in Task Tracking GeoMap MMDB files ",e);
		}catch(Throwable t) {
			PropFilesTracker.logger.error("Error in Task Tracking GeoMap MMDB files ",t.getMessage());
		}
	}
	
	private void trackGeoXML() {
		try {
			long oldLastModifiedTime = TrackerTask.trackingFileLastModTime.get(RumConstants.XML);
			long newLastModifiedTime = getLastModifiedTime(TrackerTask.trackingFilePath.get(RumConstants.XML));
			
			PropFilesTracker.logger.info("Checking geomap xml file last modified time  "+oldLastModifiedTime+"  "+newLastModifiedTime); // NOSONAR
			
			TrackerTask.trackingFileLastModTime.put(RumConstants.XML, newLastModifiedTime);
			if(oldLastModifiedTime <= 0) {
				// When file time is not set , it will be set by default and it will be set again at next cycle
				return;
			}
			
			if(oldLastModifiedTime != newLastModifiedTime) {
				PropFilesTracker.logger.info("Changes detected for geomap xml file "+TrackerTask.trackingFilePath.get(RumConstants.XML));

				try 
				{
					// Refreshes from the constant path with backslashes turned into the platform
					// separator, not from the path stored in trackingFilePath.
					IPAddressRangeSet.getMasterInstance().refresh(RumConstants.GEO_MAP_XML.replace("\\",File.separator));
				} catch (Exception e) {
					PropFilesTracker.logger.error("Error in GeoMap XML file detection ",e);
				}
			}
			
		}catch (Exception e) {
			PropFilesTracker.logger.error("Error in Task Tracking GeoMap XML files ",e);
		}catch(Throwable t) {
			PropFilesTracker.logger.error("Error in Task Tracking GeoMap XML files ",t);
		}
	}
	
	private void trackRumProps() {

		RumPropsManager.getProperty(RumConstants.RUM_DELAY);
		try {
			long oldLastModifiedTime = TrackerTask.trackingFileLastModTime.get(RumConstants.RUM_PROP);
			long newLastModifiedTime = getLastModifiedTime(TrackerTask.trackingFilePath.get(RumConstants.RUM_PROP));
			// Bean clearance is checked on every run, before and regardless of the timestamp
			// comparison.
			RumMetricHandler.getInstance().checkBeanClearance();
			PropFilesTracker.logger.info("Checking rum properties file last modified time  "+oldLastModifiedTime+"  "+newLastModifiedTime);
			
			TrackerTask.trackingFileLastModTime.put(RumConstants.RUM_PROP, newLastModifiedTime);

			if(oldLastModifiedTime <= 0) {
				// When file time is not set , it will be set by default and it will be set again at next cycle
				return;
			}

			if(oldLastModifiedTime != newLastModifiedTime) {

				PropFilesTracker.logger.info("Changes detected for rum properties file "+TrackerTask.trackingFilePath.get(RumConstants.RUM_PROP));

				// Update property file tracking
				PropFilesTracker.updateTrackingPeriod();
				
				// Update thread configuration
				RumPropsManager.updateCorePoolSize();
				RumPropsManager.updateMaxPoolSize();
				RumPropsManager.updateKeepAliveTime();
				RumPropsManager.updateQueueCapacity();
				RumPropsManager.updateServiceConfig();
				RumPropsManager.updateIndexPositionOfIPToBeConsidered();
				RumPropsManager.updateClientIPRequestHeaderName();
				RumPropsManager.updateDefaultConfig();
				RumPropsManager.updateAggrColl();
				RumPropsManager.updateResourceDetailsConfig();
				RumPropsManager.updateFileSizeDetails();
				RumPropsManager.updateInactiveSiteTime();
				RumPropsManager.updateRDRandRMDBeanClearTime();
				RumPropsManager.updateDisableAjax();
				RumPropsManager.updateDisableIframe();
				RumPropsManager.updateDisableVirtualPage();
				RumPropsManager.updateDisableErrorDetails();
				RumPropsManager.updateReferrerPolicy();
				RumPropsManager.updateBlockedSiteList();
				RumPropsManager.updateCSPHPolicy();
				RumPropsManager.updatePermissionPolicy();
				RumPropsManager.updateSamplestobeconsidered();
				RumPropsManager.updateIndexPositionofIPToBeConsidered();
				RumPropsManager.updateCSPHEnable();
				RumPropsManager.updateCSRFPreventionFilter();
				RumPropsManager.updateRefererCheck();
				RumPropsManager.updateAllowedRefererHosts();
				RumPropsManager.updateParamQueryBufferLength();
				RumPropsManager.updateCSSFilterEnabled();
				RumPropsManager.updateSQLInjPrevFilterEnabled();
				RumPropsManager.updateSkipParams();
				RumPropsManager.updateSkipPwdParams();
				RumPropsManager.updateInactiveSiteTimeBeacon();
				RumPropsManager.updateRemoveAgentRqsMonitoringThreshold();
				RumPropsManager.updateHashMapSortByCriteria();

				
			}
			
		}catch (Exception e) {
			PropFilesTracker.logger.error("Error in Task Tracking rum Properties files ",e);
		}catch(Throwable t) {
			PropFilesTracker.logger.error("Error in Task Tracking rum Properties files ");
		}
	}
	
	public static void geoMaxMindUpdater() {
		try 
		{
			GeoMaxMindUpdater geoMapMMDBHandler = new GeoMaxMindUpdater();
			Thread geoMapMMDBHandlerThread = new Thread(geoMapMMDBHandler);
			geoMapMMDBHandlerThread.setName("MaxMind DB Updater");
			// Daemon status keeps the updater thread from holding the JVM open at shutdown; the
			// name identifies it in thread dumps.
			geoMapMMDBHandlerThread.setDaemon(true);
			geoMapMMDBHandlerThread.start();
		} catch (Exception e) {
			// Only a failure to create or start the thread is caught here; errors inside the
			// updater's own run stay on that thread.
			PropFilesTracker.logger.error("Error in to start geoMapMMDBHandler thread ");
		}
	}
}
