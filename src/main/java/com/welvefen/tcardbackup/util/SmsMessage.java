/*
 * A plain holder whose fields are all strings and start as null.
 */
package com.welvefen.tcardbackup.util;

/**
 * One text message as the .vmg backup holds it: the number (TEL), the date text (VTIME), the SMS
 * store's type (MESSAGE_TYPE), the network type (MA_TYPE) and the body (VBODY).
 */
public class SmsMessage {

	private String TEL;
	/**
	 * From getMessages it is "yyyy/MM/dd HH:mm:ss" text; from a backup it is whatever follows
	 * "Date ".
	 */
	private String VTIME;
	private String MESSAGE_TYPE;
	/**
	 * getMessages never sets it, so only messages read from a backup carry one.
	 */
	private String MA_TYPE;
	private String VBODY;

	public String getTEL() {
		return TEL;
	}

	public void setTEL(String tel) {
		TEL = tel;
	}

	public String getVTIME() {
		return VTIME;
	}

	public void setVTIME(String vtime) {
		VTIME = vtime;
	}

	public String getMESSAGE_TYPE() {
		return MESSAGE_TYPE;
	}

	public void setMESSAGE_TYPE(String messageType) {
		MESSAGE_TYPE = messageType;
	}

	public String getMA_TYPE() {
		return MA_TYPE;
	}

	public void setMA_TYPE(String maType) {
		MA_TYPE = maType;
	}

	public String getVBODY() {
		return VBODY;
	}

	public void setVBODY(String vbody) {
		VBODY = vbody;
	}
}
