/*
 * On startup, takes the web application's real path, strips a trailing separator, stores it as the
 * log home and logs it. If the path contains "tomcat", it also sets the system property
 * rumTomcatHomeDir to the path up to and including that word. service does nothing for requests,
 * and destroy stops PropFilesTracker.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;

public class InitServlet extends HttpServlet{

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		
		String eGurkhaHome = getServletContext().getRealPath(File.separator);
		
		if(eGurkhaHome != null && eGurkhaHome.endsWith(File.separator)) {
			eGurkhaHome = eGurkhaHome.substring(0, eGurkhaHome.lastIndexOf(File.separator));
		}
		
		LogbackUtils.EG_LOG_HOME = eGurkhaHome;

		Logger l = LogbackUtils.getLogger("rum-collector-init");
		l.info("Collector Context Path has been identified : " + eGurkhaHome);
		
		String tomcatHomeStr = "tomcat";
		
		// Uses the first occurrence: /opt/app/tomcat/webapps/rum gives /opt/app/tomcat.
		if (eGurkhaHome != null && eGurkhaHome.indexOf(tomcatHomeStr) > -1) {
			String newForm = eGurkhaHome.substring(0,
					eGurkhaHome.indexOf(tomcatHomeStr) + tomcatHomeStr.length());
			System.setProperty("rumTomcatHomeDir", newForm);
			l.info("System property 'rumTomcatHomeDir' has been set : " + newForm);
			return;
		}
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
	}
	
	@Override
	public void destroy() {
		PropFilesTracker.stop();        
	}
}
