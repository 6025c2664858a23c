/*
 * Central constants for the RUM code: absolute file paths under LogbackUtils.EG_LOG_HOME and the
 * Tomcat base directory, short tags naming each tracked file type, a default tracking period, and
 * property key names for per-file delays and limits. The paths are built once, when the class
 * initialises, so they reflect EG_LOG_HOME and catalina.base as they are at that moment.
 */
package com.eg;

import java.io.File;

/**
 * The private constructor stops instantiation, so members are only reached statically.
 */
public final class RumConstants {

	private RumConstants() {
	}
	
	//File configuration
	private static final String ROOT_PATH = LogbackUtils.EG_LOG_HOME+ File.separatorChar+"WEB-INF"+File.separatorChar+"lib"+File.separatorChar;
	/**
	 * File.separator and File.separatorChar yield the same separator, so RUM_PATH and ROOT_PATH
	 * end the same way.
	 */
	private static final String RUM_PATH = LogbackUtils.EG_LOG_HOME+File.separator+"WEB-INF"+File.separator+"rum"+File.separatorChar;
	
	public static final String GEO_MMDB_FILE = ROOT_PATH+"GeoLite2-City.mmdb";
	public static final String GEO_MAP_XML = ROOT_PATH+"geolocation-local-map.xml";
	public static final String RUM_PROPERTIES = ROOT_PATH+"rum.properties";
	public static final String LOGBACK_PROPERTIES = ROOT_PATH+"logback.properties";
	public static final String EG_RUM_JS = LogbackUtils.EG_LOG_HOME+File.separatorChar+"egrum.js";
	/**
	 * If the catalina.base property is unset, getProperty returns null and the string begins with
	 * the text null.
	 */
	public static final String TOMCAT_LOGS = System.getProperty("catalina.base")+File.separator+"logs"+File.separatorChar;
	public static final String RUM_LOGS_PATH = RUM_PATH+"logs"+File.separatorChar;
	public static final String RUM_DATA_PATH = RUM_PATH+"data"+File.separatorChar;
	
	public static final String XML = "XML";
	public static final String MMDB = "MMDB";
	public static final String RUM_PROP = "RUM_PROP";
	public static final String LOGBACK = "LOGBACK";
	
	public static final long DEFAULT_TRACKING_PERIOD = 60_000;
	
	/**
	 * These are property key names, not delay values.
	 */
	public static final String LOGBACK_DELAY = "logback_properties_file_track_delay";
	public static final String XML_DELAY = "geomap_xml_file_track_delay";
	public static final String MMDB_DELAY = "geomap_mmdb_file_track_delay";
	public static final String RUM_DELAY = "rum_properties_file_track_delay";

	public static final String DEFAULT_MAX_DD_LIMIT = "default_max_dd_limit";
	public static final String DEFAULT_MAX_WAIT_TIME = "default_max_wait_time";
	public static final String DEFAULT_MAX_ALLOWED_KEYS = "Max_allowed_Descriptors";
}
