/*
 * Runs as a background loop that walks every entry of the service manager's statistics map and
 * writes it to the beacon-receiver log, sleeping five minutes between passes. For each key it
 * dumps the per-dimension aggregate stats at debug level. It then logs the raw beacon count and
 * the task success and failure counts at info level. Finally it drops and resets the entry if its
 * agent has been silent longer than that entry's maximum wait. Task counts come from TaskCounter,
 * whose read also moves its baseline, so each info line covers only the time since the previous
 * read.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ServiceStatisticslogger implements Runnable {

	final static Logger logger = LogbackUtils.getLogger("beacon-receiver");

	/**
	 * 5 * 60 * 1000 gives 300000 ms, the pause after each pass; the time the pass itself takes
	 * comes on top of it.
	 */
	private static final long SLEEP_TIME = 5 * 60 * 1000L;// In unit of milli  
	
	/**
	 * The debug check stops all eight map walks and the showDDDetails call from running at all
	 * when debug is off, rather than letting them run and have their output filtered.
	 */
	private void printDetails(String serviceName,ServiceStatistics value){
		if(logger.isDebugEnabled()){
			printStatistics(serviceName, value.getDeviceStatsMap(),"Device");
			printStatistics(serviceName, value.getBrowserStatsMap(),"Browser");
			printStatistics(serviceName, value.getCountryStatsMap(),"Country");
			printStatistics(serviceName, value.getCityStatsMap(),"City");
			printStatistics(serviceName, value.getRegionStatsMap(),"Region");
			printStatistics(serviceName, value.getPageTypesStatsMap(),"PageTypes");
			printStatistics(serviceName, value.getPageGroupStatsMap(),"PageGroup");
			printStatistics(serviceName, value.getWebSiteStatsMap(),"Website");
			value.showDDDetails();
		}
			
	}
	
	/**
	 * The map is raw, so each value is cast to RUMAggregateStats per key. A key whose value is
	 * null is skipped without a line, and a value of another type makes the cast throw; that
	 * failure is caught and logged, and the loop goes on with the next key.
	 */
	private void printStatistics(String serviceName,Map statsMap,String statsType) {
	
		Iterator<String> keys_stats = statsMap.keySet().iterator();
		long l_PageViews;
		long l_normalPageViews;
		long l_tolerantPageViews;
		long l_slowPageViews;
		long l_frustratedPageViews;
		long l_pageLoadTime;
		long l_appCacheTime;
		long l_firstbyteTime;
		long l_serverConnectionTime;
		long l_responseAvailableTime;
		long l_frontEndTime;
		long l_docReadyTime;
		long l_docDownloadTime;
		long l_docProcessingTime;
		long l_pageRenderTime;
		long l_dnsLookupTime;
		long l_tcpConnectTime;
		long l_sslHandshakeTime;
		long l_redirectionTime;
		long l_browserWaitTime;
		long l_errorCount;

		logger.debug("*************************");
		logger.debug("serviceName : {} , Type : {}",serviceName,statsType);
		logger.debug("statsMap {}",statsMap);
		logger.debug("keys_stats {}",statsMap.keySet());
		while (keys_stats.hasNext()) {
			try {
				String keyString = keys_stats.next();
				RUMAggregateStats rumAggrStat = (RUMAggregateStats) statsMap.get(keyString);

				if (rumAggrStat == null)
					continue;

				l_PageViews = rumAggrStat.getPageViews();
				l_normalPageViews = rumAggrStat.getNormalPageViews();
				l_tolerantPageViews = rumAggrStat.getToleratingPageViews();
				l_slowPageViews = rumAggrStat.getSlowPageViews();
				l_frustratedPageViews = rumAggrStat.getFrustratedPageViews();
				l_pageLoadTime = rumAggrStat.getPageLoadTime();
				l_appCacheTime = rumAggrStat.getAppCacheTime();
				l_errorCount = rumAggrStat.getErrorCount();
				l_firstbyteTime = rumAggrStat.getFirstbyteTime();
				l_serverConnectionTime = rumAggrStat.getServerConnectionTime();
				l_responseAvailableTime = rumAggrStat.getResponseAvailableTime();
				l_frontEndTime = rumAggrStat.getFrontEndTime();
				l_docReadyTime = rumAggrStat.getDocumentReadyTime();
				l_docDownloadTime = rumAggrStat.getDocumentDownloadTime();
				l_docProcessingTime = rumAggrStat.getDocumentProcessingTime();
				l_pageRenderTime = rumAggrStat.getPageRenderTime();
				l_dnsLookupTime = rumAggrStat.getDnsLookupTime();
				l_tcpConnectTime = rumAggrStat.getTcpConnectTime();
				l_sslHandshakeTime = rumAggrStat.getSslHandshakeTime();
				l_redirectionTime = rumAggrStat.getRedirectionTime();
				l_browserWaitTime = rumAggrStat.getBrowserWaitTime();

				// One line per key carries 21 counters; the labels follow the argument order, so
				// Error Count sits between App Cache Time and First Byte Time.
				logger.debug("keyString : {} , Page Views :{} , Normal Page Views : {} , Tolerating Page Views : {} , Slow Page Views : {} , Frustrated Page Views : {} , Page Load Time : {} , App Cache Time : {} , Error Count : {} , First Byte Time : {} , Server Connection Time : {} , Response Available Time : {} , Front End Time : {} , Document Ready Time : {} , Document Download Time : {} , Document Processing Time : {} , Page Render Time : {} , DNS Lookup Time : {} , TCP Connect Time : {} , SSL Handshake Time : {} , Redirection Time : {} , Browser Wait Time : {} , ",
						keyString, l_PageViews, l_normalPageViews,l_tolerantPageViews, l_slowPageViews,l_frustratedPageViews, l_pageLoadTime,l_appCacheTime, l_errorCount,l_firstbyteTime, l_serverConnectionTime,l_responseAvailableTime, l_frontEndTime,l_docReadyTime, l_docDownloadTime,l_docProcessingTime, l_pageRenderTime,l_dnsLookupTime, l_tcpConnectTime,l_sslHandshakeTime, l_redirectionTime,l_browserWaitTime);
			} catch (Exception e) {
				logger.error("Exception while printing service statistics for the service - {} ",serviceName,e);
			}
		}
	}
	
	/**
	 * The catch is outside the loop, so an exception for one key stops the remaining keys for this
	 * pass only; run() still sleeps and tries again.
	 */
	private void doAction() {
		try {
			HashMap allServiceMap = ServiceManager.getManager().getAllServiceMap();
			ServiceStatistics value;
			TaskCounter counter;
			Set<String> keys = allServiceMap.keySet();
			

			for (String key : keys) {
				value = (ServiceStatistics) allServiceMap.get(key);

				printDetails(key,value);
				// getTaskCounts and rawCount.swap are only called inside this check, so with info
				// logging off the task counter's baseline does not move and a later logged diff
				// spans every pass since the last logged one.
				if(logger.isInfoEnabled()) {
					RawCount rawCount = RawBeaconCounter.getInstance().getRawCount(key);
					if(rawCount != null) {
						long count = rawCount.diff();
						logger.info("Raw Beacons received and added to queue for website-id={}, count={}",key,count);
						rawCount.swap();
					} else {
						// A missing raw count still gets a line, so each key appears in the info
						// output.
						logger.info("Raw Beacons received and added to queue for website-id={}, not avilable",key);
					}
					counter = value.getCounterObject();
					
					String message = counter.getTaskCounts();
					logger.info("Beacon processing status for website-id {} for the service {}", key,message);
				}
				// Called after this key's figures are logged, so they are written before
				// dropAndReset can act on the entry.
				checkLastTime(value);
			}

		} catch (Exception e) { 
			logger.warn("Exception occured while updating statistics ", e);
		}
	}
 
	/**
	 * currentTimeMillis minus the last collection time is compared with getMaxWaitTime using a
	 * strict greater-than. With a wait of 600000, a last contact at T and a current time of
	 * T+600001 triggers dropAndReset, while T+600000 does not. Errors are caught here, so doAction
	 * still goes on to the next key.
	 */
	private void checkLastTime(ServiceStatistics value) {

		try {
			boolean isValid = false;
			if ((System.currentTimeMillis() - value.getLastDataCollectedByAgent()) > value.getMaxWaitTime()) {
				isValid = true;
			}

			if (isValid)
				value.dropAndReset();

		} catch (Exception e) {
			logger.warn("Exception occured while checking agent last contact time ", e);
		}
	}

	/**
	 * doAction catches its own exceptions, so the exit path here is in practice an interruption
	 * during sleep. The interrupt flag is set again and the loop ends, so this thread stops
	 * logging for good.
	 */
	@Override
	public void run() {
		while (true) {
			try {
				doAction();
				Thread.sleep(SLEEP_TIME);
			} catch (Exception e) {
				e.getMessage();
				logger.warn("Service statistics logging stopped ", e);
				Thread.currentThread().interrupt();
				break;
			}
		}
	}
}
