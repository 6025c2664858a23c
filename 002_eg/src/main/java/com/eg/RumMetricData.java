/*
 * A mutable holder for one RUM measurement: page and AJAX URLs, session, browser, network and
 * device details, error counts, and GUIDs tying it to parent and base records. Each field is a
 * String that starts as null and changes only through its setter. Numeric and flag-like values
 * such as errorCount, networkRTT, btmExecTime and fromFetch are also stored as text, and nothing
 * here parses or checks them. The class has no toString, equals or hashCode, so instances compare
 * and print by identity.
 */
package com.eg;

public class RumMetricData {
	private String ajaxMeasures = null;
	/**
	 * Exposed through getIsNavigationSupport and setIsNavigationSupport, not through accessors
	 * named after this field.
	 */
	private String isNav = null;
	/**
	 * Exposed through getIsResourceSupport and setIsResourceSupport.
	 */
	private String isRsrc = null;	
	private String rumParentGUID=null;
	private String rumBaseGUID=null;
	private String rumGUID=null;
	private String sessionId=null;
	private String browserDetails=null;
	private String params=null;
	private String url=null;
	private String ajaxUrl=null;
	private String iFrame=null;
	private String fromAjax=null;
	/**
	 * This is a String, so a count here is stored as text, and arithmetic on it needs parsing by
	 * the caller.
	 */
	private String errorCount=null;
	private String error=null;
	/**
	 * The capitalised field name means the setter assigns it without this, because the parameter
	 * serviceName does not shadow it.
	 */
	private String ServiceName = null;
	private String ip = null;
	private String  gatewayIp = null;
	private String os=null;
	private String device=null;
	private String userAgent=null;
	private String referrer=null;
	private String timeStr=null;
	private String nrt=null;
	/**
	 * These three btm values are plain strings passed through unchanged.
	 */
	private String btmGuid =null;
	private String btmNodeOrder =null;
	private String btmExecTime =null;

	private String networkDownlink=null;
	private String networkEffectiveType=null;
	private String networkRTT=null;
	private String pageName=null;
	private String meta=null;
	private String status=null;
	private String isVirtualPage=null;
	private String fromFetch=null;
		
	public String getAjaxMeasures() {
		return ajaxMeasures;
	}
	public void setAjaxMeasures(String ajaxMeasures) {
		this.ajaxMeasures = ajaxMeasures;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	/**
	 * Returns the isNav field. Both names describe the same single value.
	 */
	public String getIsNavigationSupport() {
		return isNav;
	}
	public void setIsNavigationSupport(String isNav) {
		this.isNav = isNav;
	}
	public String getIsResourceSupport() {
		return isRsrc;
	}
	public void setIsResourceSupport(String isRsrc) {
		this.isRsrc = isRsrc;
	}
	public String getRumParentGUID() {
		return rumParentGUID;
	}
	public void setRumParentGUID(String rumParentGUID) {
		this.rumParentGUID = rumParentGUID;
	}
	public String getRumBaseGUID() {
		return rumBaseGUID;
	}
	public void setRumBaseGUID(String rumBaseGUID) {
		this.rumBaseGUID = rumBaseGUID;
	}
	public String getRumGUID() {
		return rumGUID;
	}
	public void setRumGUID(String rumGUID) {
		this.rumGUID = rumGUID;
	}
	public String getBrowserDetails() {
		return browserDetails;
	}
	public void setBrowserDetails(String browserDetails) {
		this.browserDetails = browserDetails;
	}
	public String getParams() {
		return params;
	}
	public void setParams(String params) {
		this.params = params;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getAjaxUrl() {
		return ajaxUrl;
	}
	public void setAjaxUrl(String ajaxUrl) {
		this.ajaxUrl = ajaxUrl;
	}
	/**
	 * The accessor pair uses a lowercase i after get and set, matching the field name iFrame.
	 */
	public String getiFrame() {
		return iFrame;
	}
	public void setiFrame(String iFrame) {
		this.iFrame = iFrame;
	}
	public String getFromAjax() {
		return fromAjax;
	}
	public void setFromAjax(String fromAjax) {
		this.fromAjax = fromAjax;
	}
	public String getErrorCount() {
		return errorCount;
	}
	public void setErrorCount(String errorCount) {
		this.errorCount = errorCount;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public String getServiceName() {
		return ServiceName;
	}
	/**
	 * Assigns the capitalised field directly. Renaming either the field or the parameter to the
	 * same spelling would then need this to avoid a self-assignment.
	 */
	public void setServiceName(String serviceName) {
		ServiceName = serviceName;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getGatewayIp() {
		return gatewayIp;
	}
	public void setGatewayIp(String gatewayIp) {
		this.gatewayIp = gatewayIp;
	}
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getDevice() {
		return device;
	}
	public void setDevice(String device) {
		this.device = device;
	}
	public String getUserAgent() {
		return userAgent;
	}
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	public String getReferrer() {
		return referrer;
	}
	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
	public String getTimeStr() {
		return timeStr;
	}
	public void setTimeStr(String timeStr) {
		this.timeStr = timeStr;
	}
	public String getNrt() {
		return nrt;
	}
	public void setNrt(String nrt) {
		this.nrt = nrt;
	}
	public String getBtmGuid() {
		return btmGuid;
	}
	public void setBtmGuid(String btmGuid) {
		this.btmGuid = btmGuid;
	}
	public String getBtmNodeOrder() {
		return btmNodeOrder;
	}
	public void setBtmNodeOrder(String btmNodeOrder) {
		this.btmNodeOrder = btmNodeOrder;
	}
	public String getBtmExecTime() {
		return btmExecTime;
	}
	public void setBtmExecTime(String btmExecTime) {
		this.btmExecTime = btmExecTime;
	}

	public String getNetworkDownlink() {
		return networkDownlink;
	}
	public void setNetworkDownlink(String networkDownlink) {
		this.networkDownlink = networkDownlink;
	}
	public String getNetworkEffectiveType() {
		return networkEffectiveType;
	}
	public void setNetworkEffectiveType(String networkEffectiveType) {
		this.networkEffectiveType = networkEffectiveType;
	}
	public String getNetworkRTT() {
		return networkRTT;
	}
	public void setNetworkRTT(String networkRTT) {
		this.networkRTT = networkRTT;
	}
	public String getPageName() {
		return pageName;
	}
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	public String getMeta() {
		return meta;
	}
	public void setMeta(String meta) {
		this.meta = meta;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getIsVirtualPage() {
		return isVirtualPage;
	}
	public void setIsVirtualPage(String isVirtualPage) {
		this.isVirtualPage = isVirtualPage;
	}
	public String getFromFetch() {
		return fromFetch;
	}
	public void setFromFetch(String fromFetch) {
		this.fromFetch = fromFetch;
	}
}
