package com.eg;

import com.eg.rum.org.slf4j.Logger;

import java.util.Timer;

/**
 * One daemon timer runs four file-tracking tasks, with periods taken from RumPropsManager.
 */
public class PropFilesTracker {
	// initializing logger
	public static Logger logger = LogbackUtils.getLogger("propfilestracker");
	// initializing Timer
	static Timer fileTrackerTimer = new Timer("PropFilesTrackerRUMColl", true);
	// Initializing Tracker tasks
	private static TrackerTask logbackTask = new TrackerTask(RumConstants.LOGBACK);
	private static TrackerTask mmdbTask = new TrackerTask(RumConstants.MMDB);
	private static TrackerTask xmlTask = new TrackerTask(RumConstants.XML);
	private static TrackerTask rumPropsTask = new TrackerTask(RumConstants.RUM_PROP);
	// setting intial value as -1
	private static long logbackDelay = -1;
	private static long mmdbDelay = -1;
	private static long xmlDelay = -1;
	private static long rumDelay = -1;
	/**
	 * Each task first runs 30 s after it is scheduled, including after a reschedule.
	 */
	private static final long initialDelayPeriod = 30000;// 30 sec

	private PropFilesTracker() {
	}

	// scheduling file tracking to all trackerTasks
	static void scheduleTracking() {
		// Any failure is only logged. Tasks scheduled before the failure stay scheduled.
		try {
			// load the RUM properties
			RumPropsManager.initProps(LogbackUtils.EG_LOG_HOME);
			// getting the tracking period
			long logBackTrackingPeriod = RumPropsManager.getLogBackTrackingPeriod();
			long xmlTrackingPeriod = RumPropsManager.getXMLTrackingPeriod();
			long mmdbTrackingPeriod = RumPropsManager.getMMDBTrackingPeriod();
			long rumPropsTrackingPeriod = RumPropsManager.getRUMPropsTrackingPeriod();

			logbackDelay = logBackTrackingPeriod;
			xmlDelay = xmlTrackingPeriod;
			mmdbDelay = mmdbTrackingPeriod;
			rumDelay = rumPropsTrackingPeriod;

			// scheduling the tasks with the tracking period
			fileTrackerTimer.schedule(logbackTask, initialDelayPeriod, logBackTrackingPeriod);
			logger.info("Logback Property files being tracked every " + logBackTrackingPeriod + " milliseconds.");

			fileTrackerTimer.schedule(mmdbTask, initialDelayPeriod, mmdbTrackingPeriod);
			logger.info("Geo mmdb file being tracked every " + mmdbTrackingPeriod + " milliseconds.");

			fileTrackerTimer.schedule(xmlTask, initialDelayPeriod, xmlTrackingPeriod);
			logger.info("Geo xml file being tracked every " + xmlTrackingPeriod + " milliseconds.");

			fileTrackerTimer.schedule(rumPropsTask, initialDelayPeriod, rumPropsTrackingPeriod);
			logger.info("RUM Property file being tracked every " + rumPropsTrackingPeriod + " milliseconds.");
		} catch (Exception e) {
			logger.error("Error in scheduling Timer ", e);
		}
	}

	// stopping all trackTaskss
	static void stop() {
		// After cancel the timer accepts no new tasks, so later reschedules only log errors.
		fileTrackerTimer.cancel();
		logbackTask.cancel();
		mmdbTask.cancel();
		xmlTask.cancel();
		rumPropsTask.cancel();
		logger.info("Stopping all the tracker tasks !!!");
	}

	// stopping the given trackTask
	private static void stop(TrackerTask task, String propFileName) {
		try {
			task.cancel();
			logger.info("Stopping {} tracker ", propFileName);
		} catch (Exception e) {
			logger.error("Error while stopping {} - {} ", propFileName, e);
		}
	}

	/**
	 * Compares each period with the last one used and reschedules only the tasks whose period
	 * changed.
	 */
	static void updateTrackingPeriod() {
		// getting latest tracking period set by users
		long newLogbackDelay = RumPropsManager.getLogBackTrackingPeriod();
		long newXmlDelay = RumPropsManager.getXMLTrackingPeriod();
		long newMmdbDelay = RumPropsManager.getMMDBTrackingPeriod();
		long newRumDelay = RumPropsManager.getRUMPropsTrackingPeriod();

		// checks whether tracking periods are same, if not reschedules the trackTask
		if (logbackDelay != newLogbackDelay) {
			logbackDelay = newLogbackDelay;
			logbackTask = reschedule(logbackTask, newLogbackDelay, RumConstants.LOGBACK);
		}
		if (xmlDelay != newXmlDelay) {
			xmlDelay = newXmlDelay;
			xmlTask = reschedule(xmlTask, newXmlDelay, RumConstants.XML);
		}
		if (mmdbDelay != newMmdbDelay) {
			mmdbDelay = newMmdbDelay;
			mmdbTask = reschedule(mmdbTask, newMmdbDelay, RumConstants.MMDB);
		}
		if (rumDelay != newRumDelay) {
			rumDelay = newRumDelay;
			rumPropsTask = reschedule(rumPropsTask, newRumDelay, RumConstants.RUM_PROP);
		}
	}

	// rescheduling the trackTasks with the new tracking period specified by the user; gives the task now scheduled
	private static TrackerTask reschedule(TrackerTask task, long trackingPeriod, String propFileName) {
		// clear previously scheduled tasks
		stop(task, propFileName);
		try {
			// create a new task and rescheduled with new tracking period
			task = new TrackerTask(propFileName);
			fileTrackerTimer.schedule(task, initialDelayPeriod, trackingPeriod);
			logger.info("Rescheduled " + propFileName + " files being tracked every " + trackingPeriod
					+ " milliseconds.");
		} catch (Exception e) {
			logger.warn("Error during rescheduling " + propFileName + " files with track period " + trackingPeriod
					+ " milliseconds.");
			logger.error("Error in rescheduling ", e);
		}
		// If scheduling fails, the returned task is unscheduled and the old one is already
		// cancelled.
		return task;
	}
}
