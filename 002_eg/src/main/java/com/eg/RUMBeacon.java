/*
 * Holds the values of one parsed beacon as a mutable, serializable bean, filled through its
 * setters. Many setters take text and convert it as they store it: flags become booleans, some
 * numbers become long or double, and some empty strings become "0" or "-". setErc and setErr also
 * derive errorCount and errorPageViews from their input, so those two values stay right only while
 * they are written through those setters. Instances order by pageLoadTime through compareTo, and
 * toString writes the fields as one bracketed line.
 */
package com.eg;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

/**
 * Comparable on pageLoadTime alone, so sorting a list of beacons puts them in ascending load time;
 * Serializable, so every non-transient field here must itself be serializable, including whatever
 * is stored in am and amold.
 */
public class RUMBeacon implements Comparable<RUMBeacon>, Serializable  {
	/**
	 * Checked on deserialization; changing it makes instances serialized under the old value fail
	 * to load.
	 */
	private static final long serialVersionUID = 1L;
	private String sid;
	private String prm;
	private String url;
	private String bdt;
	/**
	 * Stored as a boolean; setIfr turns any text other than a case-insensitive "true" into false.
	 */
	private boolean ifr;
	private String erc;
	private String err;
	private String osd;
	private String dvdt;
	private String agt;
	private String srn;
	private String ref;
	/**
	 * Holds the JSON text of the node passed to setRt, or an empty string when that node was null.
	 */
	private String rt;
	private boolean isNav;
	private boolean isRsrc;
	private boolean vpg;
	private String rgd;
	private String rpgd;
	private String rbgd;
	private String btgd;
	private String btno;
	/**
	 * Parsed from text by setBtet; 0 stands for an absent, empty or "-" input.
	 */
	private long btet;
	private String nwDownlink;
	private String nwEffectiveType;
	private String nwRTT;
	private String status;
	private String pgnm;
	private String meta;
	/**
	 * Typed as Object, so anything can be stored; serializing the bean then depends on the runtime
	 * type of this value and of amold.
	 */
	private Object am;
	private Object amold;
	private String aju;
	private String ip;
	private String rmd;
	private String isAsy;
	private String gatewayIp;
	private boolean isaj;
	private boolean isfetch;
	/**
	 * Derived only in setErc by parsing erc. Being transient, Java serialization skips it, so a
	 * deserialized copy reads 0 here while erc still holds the original text.
	 */
	private transient long errorCount;
	/**
	 * setErr sets this to exactly 0 or 1, so one beacon counts as at most one error page view; the
	 * other view counters are only set directly.
	 */
	private int errorPageViews;
	private int normalPageViews;
	private int slowPageViews;
	private String pageType;
	private String pageGroup;
	private long satisfiedPageViews;
	private long toleratingPageViews;
	private long frustratedPageViews;
	private String country;
	private String country_code;
	private String region;
	private String city;
	private String latitude;
	private String longitude;
	private String timeStr;
	/**
	 * pageLoadTime is also the sort key used by compareTo; the other timing fields take effect
	 * only through their setters and toString.
	 */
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
	private String errgd;
	private boolean iserr;
	private String errstack;
	private String errmsg;
	private String errmeta;
	private String errln;
	private String errfn;
	private String errcol;
	/**
	 * Filled by setFp and setFcp, which parse text; both stay 0.0 until those setters run.
	 */
	private double fp, fcp;
	private String linkId;
	
	public String getLinkId() {
		return linkId;
	}
	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}
	public double getFp() {
		return fp;
	}
	public double getFcp() {
		return fcp;
	}
	/**
	 * Double.parseDouble trims surrounding whitespace, so " 1.5" stores 1.5; null throws
	 * NullPointerException, and empty or non-numeric text throws NumberFormatException, leaving
	 * the previous value in place.
	 */
	public void setFcp(String fcp) {
		this.fcp = Double.parseDouble( fcp);
	}
	/**
	 * Same parsing rules as setFcp: "250" stores 250.0, and bad text throws before the field
	 * changes.
	 */
	public void setFp(String fp) {
		this.fp = Double.parseDouble( fp);
	}
	public boolean isIserr() {
		return iserr;
	}
	/**
	 * Boolean.parseBoolean never throws: "TRUE" gives true, and null, "1" or "yes" give false.
	 */
	public void setIserr(String iserr) {
		this.iserr = Boolean.parseBoolean(iserr)	;
	}
	public String getErrstack() {
		return errstack;
	}
	public void setErrstack(String errstack) {
		this.errstack = errstack;
	}
	public String getErrmsg() {
		return errmsg;
	}
	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}
	public String getErrmeta() {
		return errmeta;
	}
	public void setErrmeta(String errmeta) {
		this.errmeta = errmeta;
	}
	public String getErrln() {
		return errln;
	}
	public void setErrln(String errln) {
		this.errln = errln;
	}
	public String getErrfn() {
		return errfn;
	}
	public void setErrfn(String errfn) {
		this.errfn = errfn;
	}
	public String getErrcol() {
		return errcol;
	}
	public void setErrcol(String errcol) {
		this.errcol = errcol;
	}
	public String getErrgd() {
		return errgd;
	}
	public void setErrgd(String errgd) {
		this.errgd = errgd;
	}
	public String getIsAsy() {
		return isAsy;
	}
	public void setIsAsy(String isAsy) {
		this.isAsy = isAsy;
	}
	public long getFirstbyteTime() {
		return firstbyteTime;
	}
	public void setFirstbyteTime(long firstbyteTime) {
		this.firstbyteTime = firstbyteTime;
	}
	public long getServerConnectionTime() {
		return serverConnectionTime;
	}
	public void setServerConnectionTime(long serverConnectionTime) {
		this.serverConnectionTime = serverConnectionTime;
	}
	public long getResponseAvailableTime() {
		return responseAvailableTime;
	}
	public void setResponseAvailableTime(long responseAvailableTime) {
		this.responseAvailableTime = responseAvailableTime;
	}
	public long getFrontEndTime() {
		return frontEndTime;
	}
	public void setFrontEndTime(long frontEndTime) {
		this.frontEndTime = frontEndTime;
	}
	public long getDocumentReadyTime() {
		return documentReadyTime;
	}
	public void setDocumentReadyTime(long documentReadyTime) {
		this.documentReadyTime = documentReadyTime;
	}
	public long getDocumentDownloadTime() {
		return documentDownloadTime;
	}
	public void setDocumentDownloadTime(long documentDownloadTime) {
		this.documentDownloadTime = documentDownloadTime;
	}
	public long getDocumentProcessingTime() {
		return documentProcessingTime;
	}
	public void setDocumentProcessingTime(long documentProcessingTime) {
		this.documentProcessingTime = documentProcessingTime;
	}
	public long getPageRenderTime() {
		return pageRenderTime;
	}
	public void setPageRenderTime(long pageRenderTime) {
		this.pageRenderTime = pageRenderTime;
	}
	public long getDnsLookupTime() {
		return dnsLookupTime;
	}
	public void setDnsLookupTime(long dnsLookupTime) {
		this.dnsLookupTime = dnsLookupTime;
	}
	public long getTcpConnectTime() {
		return tcpConnectTime;
	}
	public void setTcpConnectTime(long tcpConnectTime) {
		this.tcpConnectTime = tcpConnectTime;
	}
	public long getSslHandshakeTime() {
		return sslHandshakeTime;
	}
	public void setSslHandshakeTime(long sslHandshakeTime) {
		this.sslHandshakeTime = sslHandshakeTime;
	}
	public long getAppCacheTime() {
		return appCacheTime;
	}
	public void setAppCacheTime(long appCacheTime) {
		this.appCacheTime = appCacheTime;
	}
	public long getRedirectionTime() {
		return redirectionTime;
	}
	public void setRedirectionTime(long redirectionTime) {
		this.redirectionTime = redirectionTime;
	}
	public long getBrowserWaitTime() {
		return browserWaitTime;
	}
	public void setBrowserWaitTime(long browserWaitTime) {
		this.browserWaitTime = browserWaitTime;
	}
	public long getPageLoadTime() {
		return pageLoadTime;
	}
	public void setPageLoadTime(long pageLoadTime) {
		this.pageLoadTime = pageLoadTime;
	}
	public long getUnLoadTime() {
		return unLoadTime;
	}
	public void setUnLoadTime(long unLoadTime) {
		this.unLoadTime = unLoadTime;
	}
	public long getProcessingTime() {
		return processingTime;
	}
	public void setProcessingTime(long processingTime) {
		this.processingTime = processingTime;
	}
	public long getOnLoadEventDuration() {
		return onLoadEventDuration;
	}
	public void setOnLoadEventDuration(long onLoadEventDuration) {
		this.onLoadEventDuration = onLoadEventDuration;
	}
	public long getChildrenTime() {
		return childrenTime;
	}
	public void setChildrenTime(long childrenTime) {
		this.childrenTime = childrenTime;
	}
	public String getRmd() {
		return rmd;
	}
	public void setRmd(String rmd) {
		this.rmd = rmd;
	}
	public String getTimeStr() {
		return timeStr;
	}
	public void setTimeStr(String timeStr) {
		this.timeStr = timeStr;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getCountry_code() {
		return country_code;
	}
	public void setCountry_code(String country_code) {
		this.country_code = country_code;
	}
	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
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
	public int getErrorPageViews() {
		return errorPageViews;
	}
	public void setErrorPageViews(int errorPageViews) {
		this.errorPageViews = errorPageViews;
	}
	public int getNormalPageViews() {
		return normalPageViews;
	}
	public void setNormalPageViews(int normalPageViews) {
		this.normalPageViews = normalPageViews;
	}
	public int getSlowPageViews() {
		return slowPageViews;
	}
	public void setSlowPageViews(int slowPageViews) {
		this.slowPageViews = slowPageViews;
	}
	public String getPageGroup() {
		return pageGroup;
	}
	public void setPageGroup(String pageGroup) {
		this.pageGroup = pageGroup;
	}
	public String getPageType() {
		return pageType;
	}
	public void setPageType(String pageType) {
		this.pageType = pageType;
	}
	public boolean isIsfetch() {
		return isfetch;
	}
	public String getGatewayIp() {
		return gatewayIp;
	}
	public void setGatewayIp(String gatewayIp) {
		this.gatewayIp = gatewayIp;
	}
	/**
	 * Only a case-insensitive "true" sets the flag; "True" gives true, while "1", "" or null give
	 * false. The null check comes first, so a null argument is accepted.
	 */
	public void setIsfetch(String isfetch) {
		if(isfetch != null && isfetch.equalsIgnoreCase("true"))
			this.isfetch = true;
		else
			this.isfetch = false;
	}
	public boolean isIsaj() {
		return isaj;
	}
	/**
	 * Same rule as setIsfetch: only a case-insensitive "true" sets the flag, and null is treated
	 * as false.
	 */
	public void setIsaj(String isaj) {
		if(isaj != null && isaj.equalsIgnoreCase("true"))
			this.isaj = true;
		else
			this.isaj = false;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public boolean isVpg() {
		return vpg;
	}
	/**
	 * Same case-insensitive "true" rule; the flag is reset to false for every other input,
	 * including null.
	 */
	public void setVpg(String vpg) {
		if(vpg != null && vpg.equalsIgnoreCase("true"))
			this.vpg = true;
		else
			this.vpg = false;
	}
	public String getMeta() {
		return meta;
	}
	public void setMeta(String meta) {
		this.meta = meta;
	}
	public Object getAm() {
		return am;
	}
	public void setAm(Object am) {
		this.am = am;
	}
	public Object getAmold() {
		return amold;
	}
	public void setAmold(Object amold) {
		this.amold = amold;
	}
	public String getAju() {
		return aju;
	}
	public void setAju(String aju) {
		this.aju = aju;
	}
	public void setSid(String sid) {
		this.sid = sid;
	}
	public void setPrm(String prm) {
		this.prm = prm;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setBdt(String bdt) {
		this.bdt = bdt;
	}
	/**
	 * Follows the case-insensitive "true" rule of the other flag setters; getIfr then returns the
	 * stored boolean.
	 */
	public void setIfr(String ifr) {
		if(ifr != null && ifr.equalsIgnoreCase("true"))
			this.ifr = true;
		else
			this.ifr = false;
	}
	/**
	 * An empty string is turned into "0" before parsing, so both erc and errorCount read 0. "3"
	 * gives errorCount 3 and erc "3". A null argument throws NullPointerException at the equals
	 * call. Non-numeric text such as "x" throws NumberFormatException from Long.parseLong before
	 * erc is assigned, so the previous erc stays.
	 */
	public void setErc(String erc) {
		if(erc.equals(""))
			erc = "0";
		this.errorCount = Long.parseLong(erc);
		this.erc = erc;
	}
	/**
	 * Empty text is stored as "-" and counts 0 error page views. Any other text, even "0", counts
	 * 1, because only emptiness is tested. A null argument throws NullPointerException at the
	 * equals call.
	 */
	public void setErr(String err) {
		if(err.equals("")) {
			err = "-";
			this.errorPageViews = 0;
		}else {
			this.errorPageViews = 1;
		}
		this.err = err;
	}
	/**
	 * Empty text becomes "-" so getOsd never returns an empty string after this call; null throws
	 * NullPointerException at equals.
	 */
	public void setOsd(String osd) {
		if(osd.equals(""))
			osd = "-";
		this.osd = osd;
	}
	public void setDvdt(String dvdt) {
		this.dvdt = dvdt;
	}
	public void setAgt(String agt) {
		this.agt = agt;
	}
	public void setSrn(String srn) {
		this.srn = srn;
	}
	public void setRef(String ref) {
		this.ref = ref;
	}
	/**
	 * Takes a Jackson JsonNode rather than text and keeps only its toString form, so getRt returns
	 * a String. Null becomes "" so rt is never null once this has run.
	 */
	public void setRt(JsonNode json) {
		if(json != null)
			this.rt = json.toString();
		else
			this.rt = "";
	}
	/**
	 * Unlike the "true"-based flag setters, this one accepts only "1": "1" gives true, while
	 * "true", "0" or null give false.
	 */
	public void setIsNav(String isNav) {
		if(isNav != null && isNav.equalsIgnoreCase("1")) {
			this.isNav = true;
		}else {
			this.isNav = false;
		}
	}
	/**
	 * Uses the same "1" rule as setIsNav, not the "true" rule of setIsaj and setIsfetch.
	 */
	public void setIsRsrc(String isRsrc) {
		if(isRsrc != null && isRsrc.equalsIgnoreCase("1"))
			this.isRsrc = true;
		else
			this.isRsrc = false;
	}
	public void setRgd(String rgd) {
		this.rgd = rgd;
	}
	public void setRpgd(String rpgd) {
		this.rpgd = rpgd;
	}
	public void setRbgd(String rbgd) {
		this.rbgd = rbgd;
	}
	public void setBtgd(String btgd) {
		this.btgd = btgd;
	}
	public void setBtno(String btno) {
		this.btno = btno;
	}
	/**
	 * Null, empty and "-" all map to 0. Otherwise Long.parseLong must accept the whole text: "120"
	 * stores 120, but "1.5" or " 5" throws NumberFormatException and leaves the old value.
	 */
	public void setBtet(String btet) {
		if(btet != null && btet.length() > 0 && !btet.equals("-"))
			this.btet = Long.parseLong(btet);
		else
			this.btet = 0l;
	}
	public void setNwDownlink(String nwDownlink) {
		this.nwDownlink = nwDownlink;
	}
	public void setNwEffectiveType(String nwEffectiveType) {
		this.nwEffectiveType = nwEffectiveType;
	}
	public void setNwRTT(String nwRTT) {
		this.nwRTT = nwRTT;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setPgnm(String pgnm) {
		this.pgnm = pgnm;	
	}
	
	
	public String getSid() {
		return sid;
	}

	public String getPrm() {
		return prm;
	}

	public String getUrl() {
		return url;
	}

	public String getBdt() {
		return bdt;
	}

	/**
	 * Returns the boolean parsed by setIfr; the get prefix here differs from the is prefix used by
	 * isIsaj, isIsfetch and isVpg.
	 */
	public boolean getIfr() {
		return ifr;
	}

	public String getErc() {
		return erc;
	}

	public String getErr() {
		return err;
	}

	public String getOsd() {
		return osd;
	}

	public String getDvdt() {
		return dvdt;
	}

	public String getAgt() {
		return agt;
	}

	public String getSrn() {
		return srn;
	}

	public String getRef() {
		return ref;
	}

	public String getRt() {
		return rt;
	}

	/**
	 * Reflects only the "1" rule applied in setIsNav.
	 */
	public boolean getIsNav() {
		return isNav;
	}

	public boolean getIsRsrc() {
		return isRsrc;
	}

	public String getRgd() {
		return rgd;
	}

	public String getRpgd() {
		return rpgd;
	}

	public String getRbgd() {
		return rbgd;
	}

	public String getBtgd() {
		return btgd;
	}

	public String getBtno() {
		return btno;
	}

	/**
	 * Returns the parsed long, not the text given to setBtet, so "-" and "" both read back as 0.
	 */
	public long getBtet() {
		return btet;
	}

	public String getNwDownlink() {
		return nwDownlink;
	}

	public String getNwEffectiveType() {
		return nwEffectiveType;
	}

	public String getNwRTT() {
		return nwRTT;
	}

	public String getStatus() {
		return status;
	}

	public String getPgnm() {
		return pgnm;
	}

	@Override
	public int compareTo(RUMBeacon o) {
		int other = (int )o.getPageLoadTime();
		return  (int) pageLoadTime - other;
	}
			
	@Override
	public String toString() {
		// Builds a single line in "RUMBeacon [name=value, ...]" form. Null references print as
		// "null", and am and amold print through their own toString.
		StringBuilder builder = new StringBuilder();
		builder.append("RUMBeacon [sid=").append(sid).append(", prm=").append(prm).append(", url=").append(url)
				.append(", bdt=").append(bdt);
		builder.append(", ifr=").append(ifr).append(", erc=").append(erc).append(", err=").append(err).append(", osd=")
				.append(osd);
		builder.append(", dvdt=").append(dvdt).append(", agt=").append(agt).append(", srn=").append(srn)
				.append(", ref=").append(ref);
		builder.append(", rt=").append(rt).append(", isNav=").append(isNav).append(", isRsrc=").append(isRsrc)
				.append(", vpg=").append(vpg);
		builder.append(", rgd=").append(rgd).append(", rpgd=").append(rpgd).append(", rbgd=").append(rbgd)
				.append(", btgd=").append(btgd);
		builder.append(", btno=").append(btno).append(", btet=").append(btet).append(", nwDownlink=").append(nwDownlink);
		builder.append(", nwEffectiveType=").append(nwEffectiveType).append(", nwRTT=").append(nwRTT)
				.append(", status=").append(status);
		builder.append(", pgnm=").append(pgnm).append(", meta=").append(meta).append(", am=").append(am)
				.append(", amold=").append(amold);
		builder.append(", aju=").append(aju).append(", ip=").append(ip).append(", rmd=").append(rmd).append(", isAsy=")
				.append(isAsy);
		// The label written here is "isFetch" while the field is isfetch; errorCount prints the
		// derived long, which is 0 after deserialization.
		builder.append(", gatewayIp=").append(gatewayIp).append(", isaj=").append(isaj).append(", isFetch=")
				.append(isfetch).append(", errorCount=").append(errorCount);
		builder.append(", errorPageViews=").append(errorPageViews).append(", normalPageViews=").append(normalPageViews);
		builder.append(", slowPageViews=").append(slowPageViews).append(", pageType=").append(pageType)
				.append(", pageGroup=").append(pageGroup);
		builder.append(", satisfiedPageViews=").append(satisfiedPageViews).append(", toleratingPageViews=")
				.append(toleratingPageViews);
		builder.append(", frustratedPageViews=").append(frustratedPageViews).append(", country=").append(country)
				.append(", country_code=").append(country_code);
		builder.append(", region=").append(region).append(", city=").append(city).append(", latitude=")
				.append(latitude);
		builder.append(", longitude=").append(longitude).append(", timeStr=").append(timeStr).append(", pageLoadTime=")
				.append(pageLoadTime);
		builder.append(", firstbyteTime=").append(firstbyteTime).append(", serverConnectionTime=")
				.append(serverConnectionTime);
		builder.append(", responseAvailableTime=").append(responseAvailableTime).append(", frontEndTime=")
				.append(frontEndTime);
		builder.append(", documentReadyTime=").append(documentReadyTime).append(", documentDownloadTime=")
				.append(documentDownloadTime);
		builder.append(", documentProcessingTime=").append(documentProcessingTime).append(", pageRenderTime=")
				.append(pageRenderTime);
		builder.append(", dnsLookupTime=").append(dnsLookupTime).append(", tcpConnectTime=").append(tcpConnectTime);
		builder.append(", sslHandshakeTime=").append(sslHandshakeTime).append(", appCacheTime=").append(appCacheTime);
		builder.append(", redirectionTime=").append(redirectionTime).append(", browserWaitTime=")
				.append(browserWaitTime);
		// The error-detail fields come after the timing fields in this output, not in their
		// declaration order.
		builder.append(", errgd=").append(errgd).append(", iserr=").append(iserr);
		builder.append(", errstack=").append(errstack).append(", errmsg=").append(errmsg);
		builder.append(", errmeta=").append(errmeta).append(", errln=").append(errln);
		builder.append(", errfn=").append(errfn).append(", errcol=").append(errcol);
		// The label is "LinkId" with a capital L, unlike the field name; fp and fcp print as
		// doubles, such as 250.0.
		builder.append(", fp=").append(fp).append(", fcp=").append(fcp).append(", LinkId=").append(linkId);
		builder.append(", unLoadTime=").append(unLoadTime).append(", processingTime=").append(processingTime);
		// The closing "]" is appended only here, so any new field added to the output must be
		// appended before this line.
		builder.append(", onLoadEventDuration=").append(onLoadEventDuration).append(", childrenTime=")
				.append(childrenTime).append("]");
		return builder.toString();
	}
	
	
}
