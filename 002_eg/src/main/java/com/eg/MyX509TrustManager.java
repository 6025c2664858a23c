package com.eg;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/* Trusts any certificate: the tools reach the collector's own self-signed https port. */
public class MyX509TrustManager implements X509TrustManager {

	/**
	 * Both checks return without throwing, so no chain or auth type is refused. An empty issuer
	 * list is given.
	 */
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
