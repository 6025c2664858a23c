/*
 * Runnable that reloads the shared MMDB reader through GeoLocationDetails.clearAndUpdate on
 * whichever thread runs it, logs the thread name and id, and catches and logs any Throwable.
 */
package com.eg;

public class GeoMaxMindUpdater implements Runnable {

	@Override
	public void run() {
		try
		{
			String threadName = Thread.currentThread().getName() + " : " + Thread.currentThread().getId();
			GeoLocationDetails.getInstance().clearAndUpdate();
			PropFilesTracker.logger.info("Successfully recreated MMDB Reader from the lastest .mmdb file "+TrackerTask.trackingFilePath.get(RumConstants.MMDB) + " by "+threadName);
		}
		catch (Throwable e)
		{			
			PropFilesTracker.logger.error("Error in Task Tracking GeoMap MMDB files "+e.getMessage());
		}	
	}

}
