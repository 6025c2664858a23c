/*
 * A mutable holder for one reported script error: its message, source file, line, column, stack
 * and metadata, plus the service name and the RUM GUIDs that link it to a page record. Every field
 * is a String that starts as null and is set only through its setter. There is no validation,
 * parsing or copying.
 */
package com.eg;

/**
 * Callers fill an instance field by field, so any getter may still return null if its setter was
 * never called.
 */
public class RumErrorData {
	private String serviceName = null;
	private String rumParentGUID=null;
	private String rumBaseGUID=null;	
	private String errGUID=null;
	private String errMessage=null;
	private String errFileName=null;
	/**
	 * Line and column numbers are kept as text exactly as supplied, so nothing here rejects a
	 * non-numeric value.
	 */
	private String errLineNumber=null;
	private String errColumnNumber=null;
	private String errStack=null;
	private String errMetaData=null;
		
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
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
	public String getErrGUID() {
		return errGUID;
	}
	public void setErrGUID(String errGUID) {
		this.errGUID = errGUID;
	}
	public String getErrMessage() {
		return errMessage;
	}
	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}
	public String getErrFileName() {
		return errFileName;
	}
	public void setErrFileName(String errFileName) {
		this.errFileName = errFileName;
	}
	public String getErrLineNumber() {
		return errLineNumber;
	}
	public void setErrLineNumber(String errLineNumber) {
		this.errLineNumber = errLineNumber;
	}
	public String getErrColumnNumber() {
		return errColumnNumber;
	}
	public void setErrColumnNumber(String errColumnNumber) {
		this.errColumnNumber = errColumnNumber;
	}
	public String getErrStack() {
		return errStack;
	}
	public void setErrStack(String errStack) {
		this.errStack = errStack;
	}
	public String getErrMetaData() {
		return errMetaData;
	}
	public void setErrMetaData(String errMetaData) {
		this.errMetaData = errMetaData;
	}
	@Override
	public String toString() {
		return "RumErrorData [rumParentGUID=" + rumParentGUID + ", rumBaseGUID=" + rumBaseGUID + ", errGUID=" + errGUID+ ", errMessage=" + errMessage + ", errFileName=" + errFileName + ", errLineNumber=" + errLineNumber + ", errColumnNumber=" + errColumnNumber + ", errStack=" + errStack + ", errMetaData=" + errMetaData + "]";
	}
	

	
}
