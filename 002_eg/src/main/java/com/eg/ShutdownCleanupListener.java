/*
 * Servlet context listener that, at startup, stores the web application's real directory in
 * LogbackUtils.EG_LOG_HOME as the log home. At shutdown it stops the Logback logger context and
 * then calls RumMetricHandler to update its live sites.
 */
package com.eg;

import com.eg.rum.ch.qos.logback.classic.LoggerContext;
import com.eg.rum.org.slf4j.LoggerFactory;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.io.File;

/**
 * On shutdown, this listener will stop the logback context
 *
 */

public class ShutdownCleanupListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ServletContext ctx = sce.getServletContext();
		String contextPath = ctx.getContextPath();
		System.out.println("Context Listener  - contextPath:"+contextPath);
		String webAppDir =  ctx.getRealPath(File.separator);
		System.out.println("Context Listener  - webAppDir:"+webAppDir);
		// getRealPath may return null, for example for an unpacked archive, and then the null is
		// stored as is. Otherwise one trailing separator is removed, so /opt/app/ becomes
		// /opt/app.
		if(webAppDir != null && webAppDir.endsWith(File.separator)) {
			webAppDir = webAppDir.substring(0, webAppDir.lastIndexOf(File.separator));
		}
		LogbackUtils.EG_LOG_HOME = webAppDir;
		System.out.println("Context Listener  - EG_LOG_HOME:"+LogbackUtils.EG_LOG_HOME);
	}
	
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// With an SLF4J binding other than Logback, no context is stopped.
		if(LoggerFactory.getILoggerFactory() instanceof LoggerContext) {
			LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
			context.stop();
		}
		
		RumMetricHandler.getInstance().updateLiveSitesInRUMProp();
	}

}
