package com.eg;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/* Accepts any host name: the tools reach the collector's own self-signed https port. */
public class MyHostnameVerifier implements HostnameVerifier {

	/**
	 * Returns true for every host name and session.
	 */
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
