/*
 * Plain data holder for the JSON in an EMessage's data element; JsonUtil's shared Gson fills it on
 * receipt and writes it on send, and the class holds no logic. All fields are boxed types, so a
 * key missing from the JSON leaves its field null instead of 0.
 */
package com.drarano.app;

import com.drarano.app.style.EMessageStyle;

import java.util.List;

/**
 * Model of an EMessage, carried as JSON in the data element of its app extension.
 */
public class EMessageModel {
	private String from;
	private String to;
	private Integer emtype;
	private Integer stype;
	private Integer ttype;
	private Integer status;
	/**
	 * A Long rather than an Integer because the tests store values such as 1700000000000, which is
	 * past the int limit.
	 */
	private Long validity;
	/**
	 * Entries are typed as the base class, and the adapter registered in JsonUtil rebuilds each
	 * one as the subclass its style number names.
	 */
	private List<EMessageStyle> body;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public Integer getEmtype() {
		return emtype;
	}

	public void setEmtype(Integer emtype) {
		this.emtype = emtype;
	}

	public Integer getStype() {
		return stype;
	}

	public void setStype(Integer stype) {
		this.stype = stype;
	}

	public Integer getTtype() {
		return ttype;
	}

	public void setTtype(Integer ttype) {
		this.ttype = ttype;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Long getValidity() {
		return validity;
	}

	public void setValidity(Long validity) {
		this.validity = validity;
	}

	public List<EMessageStyle> getBody() {
		return body;
	}

	public void setBody(List<EMessageStyle> body) {
		this.body = body;
	}
}
