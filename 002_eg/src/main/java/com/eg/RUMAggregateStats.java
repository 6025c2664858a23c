/*
 * Holds one bucket of page-performance figures: timing values, page-view counters by category,
 * paint timings and two string sets that count distinct session ids and client IPs. Most members
 * are plain accessors whose setters replace the stored value. The exceptions are a few members.
 * setUniqueIPCount and setUserSession add to the sets. getUniqueIPCount and getUserSession report
 * set sizes as decimal strings, using "-5" when a set is empty. setSslHandshakeTime also counts
 * SSL requests. compareTo orders buckets by descending page load time.
 */
package com.eg;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/*
 * RUM Stats Object
 */

public class RUMAggregateStats implements Serializable,Comparable<RUMAggregateStats>
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Distinct session ids fed by setUserSession; only its size is exposed, through
	 * getUserSession. Being transient, it is left out of the serialized form.
	 */
	private transient HashSet sessionList = new HashSet();
	/**
	 * Distinct client IP strings fed by setUniqueIPCount and sized by getUniqueIPCount; transient
	 * like the session set, so it is not serialized.
	 */
	private transient Set uniqueIPSet = new HashSet();
	
	/**
	 * No setter from here down sums or averages anything: each call overwrites the previous value,
	 * so the caller must pass already aggregated numbers.
	 */
	private long errorCount;
	private long pageLoadTime;
	private long firstbyteTime;
	private long serverConnectionTime;
	private long responseAvailableTime;
	private long frontEndTime;
	private long documentReadyTime;
	private long documentDownloadTime;
	private long documentProcessingTime;
	private long pageRenderTime;	
	private long dnsLookupTime;
	private long tcpConnectTime;
	private long sslHandshakeTime;
	private long appCacheTime;
	private long redirectionTime;
	private long browserWaitTime;
	private long unLoadTime;
	private long processingTime;
	private long onLoadEventDuration;
	private long childrenTime;
	private String pageType;
	private String pageGroup;
	private String resourceTiming;
	private long btmExecTime;
	
	private long pageViews;
	private long normalPageViews;
	private long slowPageViews;
	private long errorPageViews;
	private long satisfiedPageViews;
	private long toleratingPageViews;
	private long frustratedPageViews;
	/**
	 * Has no setter; it changes only as a side effect of setSslHandshakeTime.
	 */
	private long sslRequestCount;
	public long getPageViews() {
		return pageViews;
	}
	public void setPageViews(long pageViews) {
		this.pageViews = pageViews;
	}
	public long getNormalPageViews() {
		return normalPageViews;
	}
	public void setNormalPageViews(long normalPageViews) {
		this.normalPageViews = normalPageViews;
	}
	public long getSlowPageViews() {
		return slowPageViews;
	}
	public void setSlowPageViews(long slowPageViews) {
		this.slowPageViews = slowPageViews;
	}
	public long getErrorPageViews() {
		return errorPageViews;
	}
	public void setErrorPageViews(long errorPageViews) {
		this.errorPageViews = errorPageViews;
	}
	public long getSatisfiedPageViews() {
		return satisfiedPageViews;
	}
	public void setSatisfiedPageViews(long satisfiedPageViews) {
		this.satisfiedPageViews = satisfiedPageViews;
	}
	public long getToleratingPageViews() {
		return toleratingPageViews;
	}
	public void setToleratingPageViews(long toleratingPageViews) {
		this.toleratingPageViews = toleratingPageViews;
	}
	public long getFrustratedPageViews() {
		return frustratedPageViews;
	}
	public void setFrustratedPageViews(long frustratedPageViews) {
		this.frustratedPageViews = frustratedPageViews;
	}
	
	/**
	 * First paint and first contentful paint, kept as doubles unlike the long timings; toString
	 * prints them as firstPaint and firstContentfulPaintTime.
	 */
	private double fp;
	private double fcp;
	public double getFp() {
		return fp;
	}
	public double getFcp() {
		return fcp;
	}
	public void setFcp(double fcp) {
		this.fcp = fcp;
	}
	public void setFp(double fp) {
		this.fp = fp;
	}
	
	/**
	 * Despite the name, adds a single IP string rather than setting a count. Null, "null" in any
	 * case, the empty string and "-" are skipped, and repeats collapse in the set. For example,
	 * adding "a", "a", "-" leaves one entry.
	 */
	public void setUniqueIPCount(String ipCount)
	{
		try
		{
		if(ipCount!=null && !ipCount.equalsIgnoreCase("null") && ipCount.length()!=0 && !ipCount.equals("-"))
		{
			uniqueIPSet.add(ipCount);
		}
		}
		catch(Exception e)
		{
			// Any exception is logged as a warning and swallowed, so the set is left as it was and
			// the caller sees no failure.
			BeaconProcessorRunnable.logger.warn("RUM Agg.Stats - Exception while adding the UniqueIP" + e.getMessage() );
		}
		
	}

	/**
	 * Returns the number of distinct IPs as a string, or "-5" when none were added. Adding "a",
	 * "b" and "a" yields "2".
	 */
	public String getUniqueIPCount()
	{	
		String UniqueIPCount  = new String("-5");
		
		try
		{
		int uniqueIPCountLength  = uniqueIPSet.size();
		
		if(uniqueIPCountLength!=0)
			UniqueIPCount = String.valueOf(uniqueIPCountLength);
		}
		catch(Exception e)
		{
			// On an exception the "-5" default is returned after the warning is logged.
			BeaconProcessorRunnable.logger.warn("RUM Agg.Stats - Exception while computing Unique IP Count" + e.getMessage() );
		}
		
		return UniqueIPCount;
	}

	/**
	 * Only null is filtered here. Unlike the IP check, the strings "null", "" and "-" are stored
	 * and counted as sessions.
	 */
	public void setUserSession(String sessionId)
	{
		if(sessionId != null)
			sessionList.add(sessionId);
	}

	/**
	 * Same convention as getUniqueIPCount. Three adds of "s1", "s2" and "s1" give "2", and no adds
	 * give "-5".
	 */
	public String getUserSession()
	{	
		int sessionListLength = sessionList.size();
				
		if(sessionListLength == 0)
			sessionListLength =-5 ;
		
		return String.valueOf(sessionListLength);
	}

	public long getErrorCount() 
	{
		return errorCount;
	}
	
	public void setErrorCount(long errorCount) 
	{
		this.errorCount = errorCount;
	}
	
	public long getPageLoadTime()
	{
		return pageLoadTime;
	}
	
	public void setPageLoadTime(long pageLoadTime) 
	{
		this.pageLoadTime = pageLoadTime;
	}
	
	public long getFirstbyteTime() 
	{
		return firstbyteTime;
	}
	
	public void setFirstbyteTime(long firstbyteTime) 
	{
		this.firstbyteTime = firstbyteTime;
	}
	
	public long getServerConnectionTime() 
	{
		return serverConnectionTime;
	}
	
	public void setServerConnectionTime(long serverConnectionTime) 
	{
		this.serverConnectionTime = serverConnectionTime;
	}
	
	public long getResponseAvailableTime() 
	{
		return responseAvailableTime;
	}
	
	public void setResponseAvailableTime(long responseAvailableTime) 
	{
		this.responseAvailableTime = responseAvailableTime;
	}
	
	public long getFrontEndTime() 
	{
		return frontEndTime;
	}
	
	public void setFrontEndTime(long frontEndTime) 
	{
		this.frontEndTime = frontEndTime;
		
	}
	
	public long getDocumentReadyTime() 
	{
		return documentReadyTime;
	}
	
	public void setDocumentReadyTime(long documentReadyTime) 
	{
		this.documentReadyTime = documentReadyTime;
	}
	
	public long getDocumentDownloadTime() 
	{
		return documentDownloadTime;
	}
	
	public void setDocumentDownloadTime(long documentDownloadTime)
	{
		this.documentDownloadTime = documentDownloadTime;
	}
	
	public long getDocumentProcessingTime() 
	{
		return documentProcessingTime;
	}
	
	public void setDocumentProcessingTime(long documentProcessingTime) 
	{
		this.documentProcessingTime = documentProcessingTime;
	}
	
	public long getPageRenderTime() 
	{
		return pageRenderTime;
	}
	
	public void setPageRenderTime(long pageRenderTime)
	{
		this.pageRenderTime = pageRenderTime;
	}
	
	public long getDnsLookupTime()
	{
		return dnsLookupTime;
	}
	
	public void setDnsLookupTime(long dnsLookupTime) 
	{
		this.dnsLookupTime = dnsLookupTime;
	}
	
	public long getTcpConnectTime() 
	{
		return tcpConnectTime;
	}
	
	public void setTcpConnectTime(long tcpConnectTime) 
	{
		this.tcpConnectTime = tcpConnectTime;
	}
	
	public long getSslHandshakeTime()
	{
		return sslHandshakeTime;
	}
	
	public void setSslHandshakeTime(long sslHandshakeTime) 
	{
		// Counts this call as an SSL request only when the handshake time exceeds 1, so 0 and 1
		// are not counted. Every qualifying call increments the count, even when it repeats the
		// same value, while the stored time is simply replaced.
		if(sslHandshakeTime > 1)
			this.sslRequestCount ++ ;
		
		this.sslHandshakeTime = sslHandshakeTime;
	}
	
	public long getSslRequestCount() 
	{
		return sslRequestCount;
	}
	
	public long getAppCacheTime()
	{
		return appCacheTime;
	}
	
	public void setAppCacheTime(long appCacheTime)
	{
		this.appCacheTime = appCacheTime;
	}
	
	public long getRedirectionTime()
	{
		return redirectionTime;
	}
	
	public void setRedirectionTime(long redirectionTime) 
	{
		this.redirectionTime = redirectionTime;
	}
	
	public long getBrowserWaitTime() 
	{
		return browserWaitTime;
	}
	
	public void setBrowserWaitTime(long browserWaitTime) 
	{
		this.browserWaitTime = browserWaitTime;
	}
	
	public long getUnLoadTime() 
	{
		return unLoadTime;
	}
	
	public void setUnLoadTime(long unLoadTime)
	{
		this.unLoadTime = unLoadTime;
	}
	
	public long getProcessingTime() 
	{
		return processingTime;
	}
	
	public void setProcessingTime(long processingTime) 
	{
		this.processingTime = processingTime;
	}
	
	public long getOnLoadEventDuration() 
	{
		return onLoadEventDuration;
	}
	
	public void setOnLoadEventDuration(long onLoadEventDuration) 
	{
		this.onLoadEventDuration = onLoadEventDuration;
	}
	
	public long getChildrenTime() 
	{
		return childrenTime;
	}
	
	public void setChildrenTime(long childrenTime)
	{
		this.childrenTime = childrenTime;
	}
	
	public String getPageType()
	{
		return pageType;
	}
	
	public void setPageType(String pageType)
	{
		this.pageType = pageType;
	}
	
	public String getResourceTiming() 
	{
		return resourceTiming;
	}
	
	public void setResourceTiming(String resourceTiming)
	{
		this.resourceTiming = resourceTiming;
	}
	
	public long getBtmExecTime()
	{
		return btmExecTime;
	}
	
	public void setBtmExecTime(long btmExecTime) 
	{
		this.btmExecTime = btmExecTime;
	}
	
	public String getPageGroup() 
	{
		return pageGroup;
	}
	
	public void setPageGroup(String pageGroup)
	{
		this.pageGroup = pageGroup;
	}
	
	@Override
	public int compareTo(RUMAggregateStats otherRUMAggrStatsObj) 
	{
		// Subtracts this load time from the other's, giving descending order when sorted. With
		// this at 300 and other at 500 the result is 200, so this sorts after other. Both longs
		// are cast to int before subtracting.
		return ((int)otherRUMAggrStatsObj.getPageLoadTime())- ((int)this.pageLoadTime);
	}

	@Override
	public String toString() 
	{
		// Prints both set contents and most fields. unLoadTime, processingTime,
		// onLoadEventDuration and childrenTime are not included.
		StringBuilder builder = new StringBuilder();
		
		builder.append("RUMAggregateStats [sessionList=");
		builder.append(sessionList);
		builder.append(", uniqueIPSet=");
		builder.append(uniqueIPSet);
		builder.append(", errorCount=");
		builder.append(errorCount);
		builder.append(", pageLoadTime=");
		builder.append(pageLoadTime);
		builder.append(", firstbyteTime=");
		builder.append(firstbyteTime);
		builder.append(", serverConnectionTime=");
		builder.append(serverConnectionTime);
		builder.append(", responseAvailableTime=");
		builder.append(responseAvailableTime);
		builder.append(", frontEndTime=");
		builder.append(frontEndTime);
		builder.append(", documentReadyTime=");
		builder.append(documentReadyTime);
		builder.append(", documentDownloadTime=");
		builder.append(documentDownloadTime);
		builder.append(", documentProcessingTime=");
		builder.append(documentProcessingTime);
		builder.append(", pageRenderTime=");
		builder.append(pageRenderTime);
		builder.append(", dnsLookupTime=");
		builder.append(dnsLookupTime);
		builder.append(", tcpConnectTime=");
		builder.append(tcpConnectTime);
		builder.append(", sslHandshakeTime=");
		builder.append(sslHandshakeTime);
		builder.append(", appCacheTime=");
		builder.append(appCacheTime);
		builder.append(", redirectionTime=");
		builder.append(redirectionTime);
		builder.append(", browserWaitTime=");
		builder.append(browserWaitTime);
		builder.append(", pageType=");
		builder.append(pageType);
		builder.append(", pageGroup=");
		builder.append(pageGroup);
		builder.append(", resourceTiming=");
		builder.append(resourceTiming);
		builder.append(", btmExecTime=");
		builder.append(btmExecTime);
		builder.append(", pageViews=");
		builder.append(pageViews);
		builder.append(", normalPageViews=");
		builder.append(normalPageViews);
		builder.append(", slowPageViews=");
		builder.append(slowPageViews);
		builder.append(", errorPageViews=");
		builder.append(errorPageViews);
		builder.append(", satisfiedPageViews=");
		builder.append(satisfiedPageViews);
		builder.append(", toleratingPageViews=");
		builder.append(toleratingPageViews);
		builder.append(", frustratedPageViews=");
		builder.append(frustratedPageViews);
		builder.append(", sslRequestCount=");
		builder.append(sslRequestCount);
		builder.append(", firstPaint=");
		builder.append(fp);
		builder.append(", firstContentfulPaintTime=");
		builder.append(fcp);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Short form showing only page views and page load time, separated by a row of asterisks.
	 */
	public String toString1()
	{
		String sValue = "Page Views - "+pageViews+"*****Page Load Time -  "+pageLoadTime;
		return sValue;
	}
}
