/*
 * A mutable holder for one service's settings: a URL filter pattern, slow and tolerating cut-offs,
 * timezone, URL level, aggregate-collector text and component name. Strings start as null. The two
 * cut-offs are primitive doubles, so an unset cut-off reads as 0.0 rather than null.
 */
package com.eg;

public class ServiceConfig {

	private String filterURLPattern = null;
	private double slowCutOff;
	private double toleratingCutOff;
	private String Timezone = null;
	private String url_level = null;
	/**
	 * The capitalised names AggrColl and Timezone are assigned in their setters without this.
	 */
	private String AggrColl = null; //aggregate Collectors
	private String componentName = null;
	
		
	public String getComponentName() {
		return componentName;
	}
	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}
	public String getAggrColl() {
		return AggrColl;
	}
	public void setAggrColl(String aggrColl) {
		AggrColl = aggrColl;
	}
	public String getFilterURLPattern() {
		return filterURLPattern;
	}
	public void setFilterURLPattern(String filterURLPattern) {
		this.filterURLPattern = filterURLPattern;
	}
	public double getSlowCutOff() {
		return slowCutOff;
	}
	public void setSlowCutOff(double slowCutOff) {
		this.slowCutOff = slowCutOff;
	}
	public double getToleratingCutOff() {
		return toleratingCutOff;
	}
	public void setToleratingCutOff(double toleratingCutOff) {
		this.toleratingCutOff = toleratingCutOff;
	}
	public String getTimezone() {
		return Timezone;
	}
	public void setTimezone(String timezone) {
		Timezone = timezone;
	}
	
	
	
	public String getUrl_level() {
		return url_level;
	}
	public void setUrl_level(String url_level) {
		this.url_level = url_level;
	}
	@Override
	public String toString() {
		// componentName is not included in this text.
		return "ServiceConfig [filterURLPattern=" + filterURLPattern + ", slowCutOff=" + slowCutOff + ", toleratingCutOff="
				+ toleratingCutOff + ", Timezone=" + Timezone + ", url_level=" + url_level + ", AggrColl=" + AggrColl + "]";
	}
	
	
}
