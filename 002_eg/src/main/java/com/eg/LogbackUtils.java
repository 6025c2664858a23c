/*
 * Holds the current RUM logging settings and builds logback loggers from them, each writing to its
 * own size-rolled file under <log home>/WEB-INF/rum/logs. getLogger builds a logger the first time
 * its name is requested, loading the settings through LogbackManager first if needed.
 * reInitializeRUMLogger resets the logger context and rebuilds the listed loggers with the current
 * settings. A successful first build also registers the logback properties file with the file
 * tracker and starts its schedule.
 */
package com.eg;

import com.eg.rum.ch.qos.logback.classic.Level;
import com.eg.rum.ch.qos.logback.classic.Logger;
import com.eg.rum.ch.qos.logback.classic.LoggerContext;
import com.eg.rum.ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import com.eg.rum.ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import com.eg.rum.ch.qos.logback.core.rolling.RollingFileAppender;
import com.eg.rum.ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import com.eg.rum.ch.qos.logback.core.util.FileSize;
import com.eg.rum.org.slf4j.LoggerFactory;

import java.io.File;
import java.util.List;

public class LogbackUtils {
	// path of logback home directory
	public static String EG_LOG_HOME = null;
	/**
	 * Written by LogbackManager and read at each build, so a change affects only loggers built or
	 * rebuilt after it.
	 */
	private static Level rumLogLevel;
	private static int rumLogFileMaxCount;
	private static int rumLogFileLimit;
	private static String rumLogPattern;
	/**
	 * Guards the one-time registration of the properties file with the file tracker.
	 */
	private static boolean logPropListener = false;
	
	// sets the rolling log policy with the Logger <loggerName> 
	private static void initRUMLogger(String loggerName) {
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		//Triggering Policy 
	    SizeBasedTriggeringPolicy triggeringPolicy = new SizeBasedTriggeringPolicy();
	    if(triggeringPolicy.isStarted()) {
	    	triggeringPolicy.stop();
	    }
	    // The limit is in megabytes: a value of 5 becomes "5MB".
	    triggeringPolicy.setMaxFileSize(FileSize.valueOf(LogbackUtils.rumLogFileLimit+"MB"));
	    triggeringPolicy.start();
	    
	    //Encoder
	    PatternLayoutEncoder encoder = new PatternLayoutEncoder();
	    if(encoder.isStarted()) {
	    	encoder.stop();
	    }
	    encoder.setContext(lc);
	    encoder.setPattern(LogbackUtils.rumLogPattern);
	    encoder.start();
	    
	    //Log File Appender
	    RollingFileAppender appender = new RollingFileAppender();
	    if(appender.isStarted()) {
	    	appender.stop();
	    }
	    appender.setContext(lc);
	    // The active file is named after the logger, for example propfilestracker.log.
	    appender.setFile(EG_LOG_HOME + File.separator + "WEB-INF"+File.separator + "rum"  + File.separator + "logs" + File.separator + loggerName+".log");
	    
	    //Rolling policy 
	    FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
	    if(rollingPolicy.isStarted()) {
	    	rollingPolicy.stop();
	    }
	    rollingPolicy.setContext(lc);
	    // %i is the window index, so with a count of 20 the rolled files run from name-1.log to
	    // name-20.log.
	    rollingPolicy.setFileNamePattern(EG_LOG_HOME + File.separator + "WEB-INF"+ File.separator + "rum"  + File.separator + "logs" + File.separator + loggerName+"-%i.log");
	    rollingPolicy.setMinIndex(1);
	    rollingPolicy.setMaxIndex(rumLogFileMaxCount);
	    rollingPolicy.setParent(appender);
	    rollingPolicy.start();
	    
	    appender.setEncoder(encoder);
	    appender.setRollingPolicy(rollingPolicy);
	    appender.setTriggeringPolicy(triggeringPolicy);
	    // Started only after the encoder and both policies are attached.
	    appender.start();
	    
	    Logger logger = lc.getLogger(loggerName);
	    logger.addAppender(appender);
	    logger.setLevel(LogbackUtils.rumLogLevel);
	    // Non-additive, so events go only to this logger's own file and not to the appenders of
	    // ancestor loggers.
	    logger.setAdditive(false);
	    lc.start();
	    
	    // Adding the logback.properties file to the PropFileTracker tasks and starting scheduleTracking if not started
	    if(!logPropListener) {
	    	try {
	    		// Set before the attempt and reset on failure, so a failed registration is retried
	    		// by the next logger built.
	    		logPropListener = true;
		    	TrackerTask.trackingFilePath.put(RumConstants.LOGBACK, LogbackManager.logPropsFileName);
		    	TrackerTask.trackingFileLastModTime.put(RumConstants.LOGBACK, TrackerTask.getLastModifiedTime(LogbackManager.logPropsFileName));
		    	PropFilesTracker.scheduleTracking();
	    	} catch(Exception e) {
	    		logPropListener = false; // tried again with the next logger
	    		System.out.println("Error initilizing prperties file listener ");
	    		e.printStackTrace(System.out);
	    	}
	    }
	}

	// sets the rolling policy of all the loggers
	public static void reInitializeRUMLogger() {
		// Settings must exist before rebuilding, since initRUMLogger reads them directly.
		if(!LogbackManager.isPropertiesInitilised) {
			LogbackManager.initLogProperties();
		}
		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
		// The list is taken before reset so the loop below still has the names to rebuild.
		List<Logger> loggerList = lc.getLoggerList();
		lc.reset();
		// re-initializes every logger in the list after the first one
		for(int i=1;i<loggerList.size();i++) {
			// Each logger is rebuilt by name through the same path getLogger uses, with the
			// current settings.
			initRUMLogger(loggerList.get(i).getName());
		}
		PropFilesTracker.logger.info("Changes made successfully for logback properties.");
	}
	
	public static synchronized com.eg.rum.org.slf4j.Logger getLogger(String loggerRefID) {
		// exists returns null for an unknown name, so only the first request for a name builds its
		// appender. Because the method is synchronized, concurrent first requests through it build
		// the logger only once.
		if(((LoggerContext) LoggerFactory.getILoggerFactory()).exists(loggerRefID) == null) {
			if(!LogbackManager.isPropertiesInitilised) {
				LogbackManager.initLogProperties();
			}
			initRUMLogger(loggerRefID);
		}
		return LoggerFactory.getLogger(loggerRefID);
	}
	
	public static Level getRumLogLevel() {
		return rumLogLevel;
	}
	
	public static void setRumLogLevel(Level rumLogLevel) {
		LogbackUtils.rumLogLevel = rumLogLevel;
	}
	
	public static int getRumLogFileMaxCount() {
		return rumLogFileMaxCount;
	}
	
	public static void setRumLogFileMaxCount(int rumLogFileMaxCount) {
		LogbackUtils.rumLogFileMaxCount = rumLogFileMaxCount;
	}
	
	public static int getRumLogFileLimit() {
		return rumLogFileLimit;
	}
	
	public static void setRumLogFileLimit(int rumLogFileLimit) {
		LogbackUtils.rumLogFileLimit = rumLogFileLimit;
	}
	
	public static String getRumLogPattern() {
		return rumLogPattern;
	}
	
	public static void setRumLogPattern(String rumLogPattern) {
		LogbackUtils.rumLogPattern = rumLogPattern;
	}
}
