/*
 * Plain data holder for the JSON in a PMessage's data element, read and written by JsonUtil's
 * shared Gson; its boxed fields stay null when their key is absent.
 */
package com.drarano.app;

import com.drarano.app.style.PMessageStyle;

import java.util.List;

/**
 * Model of a PMessage, carried as JSON in the data element of its app extension.
 */
public class PMessageModel {
	private String from;
	private String fname;
	private String to;
	private String tname;
	/**
	 * Gson matches JSON keys to field names as written, so renaming this field would change the
	 * msg_src key on the wire.
	 */
	private Integer msg_src;
	private List<PMessageStyle> body;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getTname() {
		return tname;
	}

	public void setTname(String tname) {
		this.tname = tname;
	}

	public Integer getMsg_src() {
		return msg_src;
	}

	public void setMsg_src(Integer msg_src) {
		this.msg_src = msg_src;
	}

	public List<PMessageStyle> getBody() {
		return body;
	}

	public void setBody(List<PMessageStyle> body) {
		this.body = body;
	}
}
