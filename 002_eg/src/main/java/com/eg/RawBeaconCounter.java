/*
 * Counts raw requests per service name in one shared instance, creating each service's RawCount on
 * first use; getRawCount returns null for a name never counted.
 */
package com.eg;

import java.util.concurrent.ConcurrentHashMap;

public class RawBeaconCounter {
	private static final RawBeaconCounter instance=new RawBeaconCounter();
	private RawBeaconCounter() {
		
	}	
	private ConcurrentHashMap<String,RawCount>serviceRawCountMap=new ConcurrentHashMap<>();
	
	public static RawBeaconCounter getInstance(){
		return instance;
	}
	
	/**
	 * Synchronized so that two first calls for one name cannot each put a new counter and lose a
	 * count.
	 */
	public synchronized void updateRawCounter(String serviceName) {	
		RawCount count= serviceRawCountMap.get(serviceName);		
		if(count!=null) {
			count.getCurrentValue().increment();
		}
		else {
			RawCount raw=new RawCount();
			raw.getCurrentValue().increment();	
			serviceRawCountMap.put(serviceName, raw);
		}	
	}
	
	public RawCount getRawCount(String serviceName) {
		return serviceRawCountMap.get(serviceName);
	}
}
