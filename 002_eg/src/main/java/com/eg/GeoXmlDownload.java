/*
 * Servlet that saves a POST body as a per-service XML file under the web app's WEB-INF/lib folder.
 * The file is named from the serviceNameAsGuid parameter plus "-geolocation-local-map.xml", and an
 * existing file with that name is overwritten. A missing or empty name, or one containing a slash
 * or backslash, writes nothing and leaves the response status unchanged.
 */
package com.eg;

import com.eg.rum.org.slf4j.Logger;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class GeoXmlDownload extends HttpServlet {
	
	public static Logger logger = LogbackUtils.getLogger("agent-data");
	String egInstalledDir = RumDataReceiver.webAppDir;	
	public GeoXmlDownload() {
		super();
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		FileOutputStream fos = null;
		DataInputStream dis = null;
		String serviceNameAsGuid = null;
		String fName = null;
		try {
			serviceNameAsGuid = request.getParameter("serviceNameAsGuid");
			// the service name is used as a file name, so path separators are rejected
			if (serviceNameAsGuid != null && serviceNameAsGuid.length() > 0
					&& serviceNameAsGuid.indexOf('/') < 0 && serviceNameAsGuid.indexOf('\\') < 0) {
				fName = egInstalledDir+File.separator+"WEB-INF"+File.separator+"lib"+File.separator+serviceNameAsGuid+"-geolocation-local-map.xml";
				fos = new FileOutputStream(fName);
				// ObjectInputStream reads and checks a serialization stream header when it is
				// built, so the body must begin with one. The loop then copies whatever the
				// stream's read returns, up to 2048 bytes at a time.
				dis = new DataInputStream(new ObjectInputStream(request.getInputStream()));
				byte b[] = new byte[2048];
				int bytesRead;
				while ((bytesRead = dis.read(b, 0, b.length)) > 0) {
					fos.write(b, 0, bytesRead);
				}
			}
		} catch (Exception e) {
			logger.error("Exception while reading the DataInputStream {}",e);
			// On any failure the response becomes 500 and the partly written file is closed and
			// deleted, so no truncated map is left behind.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			if(fos != null) {
				fos.close();
				fos = null;
				new File(fName).delete();
			}
		} finally {
			try {
				if(fos != null) {
					fos.close();
				}
			} finally {
				if(dis != null) {
					dis.close();
				}
			}
		}

	}
}
