/*
 * An eagerly created singleton that hands out one ServiceStatistics per service name. Creating it
 * at class initialisation also starts a daemon thread running ServiceStatisticslogger. Because
 * that thread is a daemon, it does not keep the JVM alive.
 */
package com.eg;

import java.util.HashMap;

public class ServiceManager {

	private final static ServiceManager serviceManager = new ServiceManager();

	private HashMap<String, ServiceStatistics> serviceMap = new HashMap<String, ServiceStatistics>();

	private ServiceManager() {
          ServiceStatisticslogger logger= new ServiceStatisticslogger();
          Thread t = new Thread(logger);
          t.setName("eGRUM Service Statistics");
          t.setDaemon(true);
          t.start();
	}
	public static ServiceManager getManager() {
		return serviceManager;
	}
	/**
	 * The first call for a name creates and stores its ServiceStatistics, and later calls return
	 * that same object. A null name returns null and stores nothing.
	 */
	public synchronized ServiceStatistics getServiceStatistics(String serviceName) {
		if (serviceName == null) {
			return null;
		}
		if (serviceMap.containsKey(serviceName)) {
			return serviceMap.get(serviceName);
		} else {
			ServiceStatistics statistics = new ServiceStatistics(serviceName);
			serviceMap.put(serviceName, statistics);
			return statistics;
		}
	}
	public synchronized HashMap getAllServiceMap(){
		return new HashMap<String, ServiceStatistics>(serviceMap); // a copy the logger thread can walk while sites are added
	}
}
