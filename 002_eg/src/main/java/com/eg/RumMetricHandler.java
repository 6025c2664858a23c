/*
 * A process-wide singleton that collects per-site RDRMetricBean objects and per-beacon-file
 * RMDMetricBean objects in two maps. Collectors fetch or create beans by key, and readers drain
 * each map by copying it and swapping in a fresh one. Each map has its own lock object.
 * checkBeanClearance drops both maps unless setUpdateAgentTime was called recently. Managed-site
 * details are loaded once from site_ids.properties at construction, which also empties that file.
 * updateLiveSitesInRUMProp writes them back as JSON.
 */
package com.eg;

import com.eg.mon.RDRMetricBean;
import com.eg.mon.RMDMetricBean;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RumMetricHandler {

	private static final String SITE_IDS_DETAILS_PROPS_KEY = "site_ids_details";

	private static RumMetricHandler instance = null;

	private HashMap<String, RDRMetricBean> allSitesInfoHMap = new HashMap<String, RDRMetricBean>();
	private HashMap<String, RMDMetricBean> beaconFilesInfoHMap = new HashMap<String, RMDMetricBean>();

	private  ConcurrentHashMap lastRDRBeaconReceivedDetailsMap = null;

	private HashMap eGmanagedSitesDetailsHMap = null;
	
	private PropertiesConfiguration siteIdProp = null;

	/**
	 * The lock objects are built with new String, so each is a distinct instance and not the
	 * interned literal that other code could also lock on.
	 */
	private final static String syncObject = new String("Data Copied !!!");
	private final static String readSyncObject = new String("Agent Read !!!");

	private long updateAgentReqTime = -1;

	private boolean beansDrop = true;
	

	/**
	 * The order matters: siteIdProp must be loaded before getSitesDetailsFromRUMProp reads it. If
	 * the file did not exist, siteIdProp stays null, the read fails inside that method, and the
	 * map starts empty.
	 */
	private RumMetricHandler() {
		createSiteIDPropFile();
		try {
			eGmanagedSitesDetailsHMap = getSitesDetailsFromRUMProp();
			
			System.out.println("eGmanagedSitesDetailsHMap "+eGmanagedSitesDetailsHMap);
		} catch (Exception e) {
			System.out.println("[RumMetricHandler] error in setting site details to Props file" + e);
		}
	}
	
	private void createSiteIDPropFile() {
		String filePath = RumPropsManager.getRumCollectorPath().concat("rum").concat(File.separator).concat("logs").concat(File.separator).concat("site_ids.properties");

		try {
			File file = new File(filePath);
			
			// An existing file is reloaded each call. A missing one is only created, and
			// siteIdProp keeps whatever instance it already held.
			if(file.exists()) {
				siteIdProp = new PropertiesConfiguration(filePath);
			}else {
				if(file.createNewFile()) RumMeasureData.logger.debug("site_ids.properties file was created");
			}
		} catch (Exception e) {
			System.out.println("[RumMetricHandler] Exception occured while getting data from rum.prop file: "+e);
		}
	}

	public synchronized static RumMetricHandler getInstance() {
		if (instance == null) {
			synchronized (RumMetricHandler.class) {
				if (instance == null) {
					instance = new RumMetricHandler();
				}
			}
		}
		return instance;
	}

	public ConcurrentHashMap getLastRDRBeaconReceivedDetailsMap() {
		return lastRDRBeaconReceivedDetailsMap;
	}

	public HashMap geteGManagedSiteDetails() {
		return eGmanagedSitesDetailsHMap;
	}
	
	/**
	 * Clears both maps unless an agent request was recorded within the clear time. Example: with
	 * updateAgentReqTime 1000, now 5000 and a clear time of 10000, the gap is 4000 < 10000, so the
	 * beans are kept. A value of -1 always clears.
	 */
	public void checkBeanClearance() {
		if (updateAgentReqTime > -1 && (System.currentTimeMillis()
				- updateAgentReqTime) < RumPropsManager.getRDRandRMDBeanClearTime()) {
			beansDrop = false;
		} else {
			beansDrop = true;
		}
		if (beansDrop) {
			try {
				synchronized (syncObject) {
					allSitesInfoHMap.clear();
					allSitesInfoHMap = new HashMap<String, RDRMetricBean>();
				}

				synchronized (readSyncObject) {
					beaconFilesInfoHMap.clear();
					beaconFilesInfoHMap = new HashMap<String, RMDMetricBean>();
				}

			} catch (Exception e) {
				RumDataReceiver.logger.error(" Exception occured :", e);
			}
		}
	}

	/**
	 * The unlocked first lookup is a fast path. Under the lock, putIfAbsent followed by get makes
	 * racing callers for the same siteId end up with one shared bean.
	 */
	public RDRMetricBean getRDRMetricBean(String siteId) {
		RDRMetricBean temp = allSitesInfoHMap.get(siteId);
		if (temp == null) {
			temp = new RDRMetricBean();
			synchronized (syncObject) {
				allSitesInfoHMap.putIfAbsent(siteId, temp);
				temp = allSitesInfoHMap.get(siteId);
			}
		}
		return temp;
	}

	public void setUpdateAgentTime(long updateAgentReqTime) {
		this.updateAgentReqTime = updateAgentReqTime;
	}

	public RMDMetricBean getRMDetricBean(String beaconFileKey) {
		RMDMetricBean temp = beaconFilesInfoHMap.get(beaconFileKey);
		if (temp == null) {
			temp = new RMDMetricBean();
			synchronized (readSyncObject) {
				beaconFilesInfoHMap.putIfAbsent(beaconFileKey, temp);
				temp = beaconFilesInfoHMap.get(beaconFileKey);
			}
		}
		RumDataReceiver.logger.trace("getRMDetricBean: " + beaconFilesInfoHMap);
		return temp;
	}

	/**
	 * Drains the map: the returned copy holds every bean added since the previous drain or
	 * clearance, and later getRDRMetricBean calls fill the new empty map.
	 */
	public HashMap getRumDataRcvrData() {
		HashMap copyData = null;
		try {
			copyData = new HashMap();
			synchronized (syncObject) {
				copyData.putAll(allSitesInfoHMap);
				allSitesInfoHMap = new HashMap<String, RDRMetricBean>();
			}
		} catch (Exception e) {
			RumDataReceiver.logger.error(" Exception occured :", e);
		}
		RumDataReceiver.logger.trace("getRumDataRcvrData: " + copyData);
		return copyData;
	}

	/**
	 * Unlike getRMDetricBean, this only looks up and returns null when the key is absent.
	 */
	public RMDMetricBean getRMDMetricBean(String beaconFileName) {
		return beaconFilesInfoHMap.get(beaconFileName);
	}

	public void updateLiveSitesInRUMProp() {
		createSiteIDPropFile();
		try {
			JSONObject jsonObject = new JSONObject();
			// An empty or null site map leaves the file as it is, so the file is not overwritten
			// with nothing.
			if(eGmanagedSitesDetailsHMap != null &&  eGmanagedSitesDetailsHMap.size() > 0) {
				jsonObject.putAll(eGmanagedSitesDetailsHMap);
				siteIdProp.setProperty(SITE_IDS_DETAILS_PROPS_KEY, jsonObject);
				siteIdProp.save();
			}
		} 	catch (Exception e) {
			System.out.printf("[RumMetricHandler][setSitesInfoInRUMProp] Exception occured while setting the data into rum.prop file: %s%n", e);
		}
	}

	/**
	 * Same drain pattern as getRumDataRcvrData, for the beacon-file map under readSyncObject.
	 */
	public HashMap getRumMeasureData() {
		HashMap gData = new HashMap();
		try {
			synchronized (readSyncObject) {
				gData.putAll(beaconFilesInfoHMap);
				beaconFilesInfoHMap = new HashMap<String, RMDMetricBean>();
			}
		} catch (Exception e) {
			System.out.printf("[RumMetricHandler][getRumMeasureData] Exception occured: %s%n", e);
		}
		return gData;
	}

	/**
	 * The map is created lazily here, so getLastRDRBeaconReceivedDetailsMap returns null until the
	 * first update. A repeated siteId keeps only the latest timestamp.
	 */
	public synchronized void updateLastRDRBeaconReceivedDetailsMap(String siteId, long timestamp) {
		if (lastRDRBeaconReceivedDetailsMap == null) {
			lastRDRBeaconReceivedDetailsMap = new ConcurrentHashMap();
		}
		lastRDRBeaconReceivedDetailsMap.put(siteId, timestamp);
	}

	/**
	 * Merges the given map in, with new values replacing existing entries for the same key.
	 */
	public void updateeGManagedSitesDetails(HashMap sitesDetailsData) {

		if (eGmanagedSitesDetailsHMap == null) {
			eGmanagedSitesDetailsHMap = new HashMap();
		}
		eGmanagedSitesDetailsHMap.putAll(sitesDetailsData);
	}


	//Fetch the managed sites details from site_ids.properties, then clear the stored entries
	private HashMap getSitesDetailsFromRUMProp() {
		HashMap managedSiteDetailsHMap = new HashMap();
		try {
			// Reading the value and then clearing and saving means the stored site details are
			// consumed once; a later restart sees an empty file until updateLiveSitesInRUMProp
			// writes again.
			String rumSiteIdsInfo = (String) siteIdProp.getProperty(SITE_IDS_DETAILS_PROPS_KEY);
			 siteIdProp.clear();
			 siteIdProp.save();
			
			if(rumSiteIdsInfo != null) {
				System.out.println("[RumMetricHandler] rumSiteIdsInfo is not null ");
				managedSiteDetailsHMap.putAll((JSONObject) new JSONParser().parse(rumSiteIdsInfo));
			}
		} catch (Exception e) {
			System.out.println("[RumMetricHandler][getSitesInfoFromRUMProp] Exception occured while getting the data from rum.prop file: "+e);
		} 
		return managedSiteDetailsHMap;
	}
}
