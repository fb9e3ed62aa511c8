/*
 * Holds one received push message, with the user it belongs to and its receive time, both as text.
 */
package com.belmedor.areabusassistant.info;

/**
 * 推送消息
 *
 */
public class Message {

	private int id;

	private String uid;//用户标识

	private String message;//消息内容

	/**
	 * The time is kept as text, in whatever format was used when it was stored.
	 */
	private String date;//接收时间

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
