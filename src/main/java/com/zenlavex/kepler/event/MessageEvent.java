/*
 * Message record passed through the event bus. Its fields are set only by the full constructor and
 * have no setters; the no-argument constructor leaves strings null and numbers zero.
 */
package com.zenlavex.kepler.event;

public class MessageEvent {
	private String uid;
	private String timeStr;
	private long time;
	private String title;
	private String message;
	private int messageType;
	/** 已读*/
	private int read;
	
	public MessageEvent() {
	}

	public MessageEvent(String uid, String timeStr, long time, String title,
			String message, int messageType, int read) {
		this.uid = uid;
		this.timeStr = timeStr;
		this.time = time;
		this.title = title;
		this.message = message;
		this.messageType = messageType;
		this.read = read;
	}

	public String getUid() {
		return uid;
	}
	public String getTimeStr() {
		return timeStr;
	}
	public long getTime() {
		return time;
	}
	public String getTitle() {
		return title;
	}
	public String getMessage() {
		return message;
	}
	public int getMessageType() {
		return messageType;
	}
	public int getRead() {
		return read;
	}
	
}
