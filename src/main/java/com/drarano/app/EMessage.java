/*
 * EMessage is a Smack Message that carries serial, ecode, icode, rcode, rmsg and date plus an
 * EMessageModel, all written into an x extension in the app namespace. addEModel attaches that
 * extension, whose toXML reads the envelope fields from this message at serialization time and
 * stores the model as Gson JSON in a data element. The Message constructor goes the other way: it
 * copies a received packet's standard fields and other extensions, parses the app extension with
 * dom4j back into the fields and re-attaches the model, which rebuilds the extension.
 */
package com.drarano.app;

import com.drarano.util.JsonUtil;

import java.util.Collection;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

public class EMessage extends Message {
	private String serial;
	private String ecode;
	private Integer icode;
	private Integer rcode;
	private String rmsg;
	private Long date;
	
	public EMessage(){
		
	}
	
	public EMessage(String serial,String ecode,Integer icode){
		this.serial = serial;
		this.ecode = ecode;
		this.icode = icode;
	}
	
	public EMessage(String serial,String ecode,Integer icode,Long date){
		this.serial = serial;
		this.ecode = ecode;
		this.icode = icode;
		this.date = date;
	}
	
	public EMessage(String serial,String ecode,Integer icode,Integer rcode,String rmsg){
		this.serial = serial;
		this.ecode = ecode;
		this.icode = icode;
		this.rcode = rcode;
		this.rmsg = rmsg;
	}
	
	public EMessage(String serial,String ecode,Integer icode,Integer rcode,String rmsg,Long date){
		this.serial = serial;
		this.ecode = ecode;
		this.icode = icode;
		this.rcode = rcode;
		this.rmsg = rmsg;
		this.date = date;
	}
	
	public EMessage(Message message){
		setPacketID(message.getPacketID());
		setType(message.getType());
		setFrom(message.getFrom());
		setTo(message.getTo());
		
		String subject = message.getSubject();
		if(subject!=null)
			setSubject(subject);
		
		String body = message.getBody();
		if(body!=null)
			setBody(body);
		
		Collection<PacketExtension> extensions = message.getExtensions();
		if(extensions!=null){
			// The incoming app extension is skipped so the message ends up holding only the one
			// addEModel attaches below, not two x extensions in the same namespace.
			for(PacketExtension pe : extensions){
				if("x".equalsIgnoreCase(pe.getElementName())&&"http://www.drarano.com/app".equalsIgnoreCase(pe.getNamespace()))
					continue;
				addExtension(pe);
			}
		}
		
		XMPPError error = message.getError();
		if(error!=null)
			setError(error);
		
		// Read from the source message, because the copy loop above left this one without the app
		// extension.
		PacketExtension extension = message.getExtension("x", "http://www.drarano.com/app");
		if(extension!=null){
			try {
				Document document = DocumentHelper.parseText(extension.toXML());
				Element root = document.getRootElement();
				
				String serial = root.elementText("serial");
				String ecode = root.elementText("ecode");
				String icode = root.elementText("icode");
				String rcode = root.elementText("rcode");
				String rmsg = root.elementText("rmsg");
				String date =  root.elementText("date");
				
				// Empty or whitespace-only text maps to null, mirroring formatStr and formatInt,
				// which write null as an empty element; for example <rmsg></rmsg> gives "", which
				// matches \s* and becomes null.
				if(serial!=null&&!serial.matches("\\s*"))
					this.serial = serial;
				else
					this.serial = null;
				if(ecode!=null&&!ecode.matches("\\s*"))
					this.ecode = ecode;
				else
					this.ecode = null;
				// Integer.parseInt throws NumberFormatException on non-numeric text such as abc;
				// only DocumentException is caught, so that error leaves the constructor.
				if(icode!=null&&!icode.matches("\\s*"))
					this.icode = Integer.parseInt(icode);
				else
					this.icode = null;
				if(rcode!=null&&!rcode.matches("\\s*"))
					this.rcode = Integer.parseInt(rcode);
				else
					this.rcode = null;
				if(rmsg!=null&&!rmsg.matches("\\s*"))
					this.rmsg = rmsg;
				else
					this.rmsg = null;
				// formatDate writes the current time when date is null, so a message that went
				// through toXML usually comes back with a date here.
				if(date!=null&&!date.matches("\\s*"))
					this.date = Long.parseLong(date);
				else
					this.date = null;
				
				String data = root.elementText("data");
				// data is null only when the element is missing; an empty data element gives an
				// empty string, which Gson turns into a null model that addEModel still attaches.
				if(data!=null){
					EMessageModel model = JsonUtil.getJsonUtil().getGson().fromJson(data, EMessageModel.class);
					addEModel(model);
				}
				
			} catch (DocumentException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Parses the model back out of the app extension's data JSON. Returns null without that
	 * extension, on unparsable XML, and also when data is absent, since Gson returns null for
	 * null input.
	 */
	public EMessageModel getEModel(){
		PacketExtension extension = getExtension("x", "http://www.drarano.com/app");
		if(extension==null)
			return null;
		EMessageModel model = new EMessageModel();
		try {
			// The extension is serialized and parsed again, so for one added by addEModel this
			// reads back the JSON its toXML produces right now.
			Document document = DocumentHelper.parseText(extension.toXML());
			Element root = document.getRootElement();
			String data = root.elementText("data");
			model = JsonUtil.getJsonUtil().getGson().fromJson(data, EMessageModel.class);
		} catch (DocumentException e) {
			e.printStackTrace();
			return null;
		}
		
		return model;
	}
	
	/**
	 * Each call adds another extension object; the model is held by reference and the envelope
	 * fields are read only inside toXML, so later changes to either appear in the next
	 * serialization.
	 */
	public void addEModel(final EMessageModel model){
		addExtension(new PacketExtension() {

			@Override
			public String toXML() {
				StringBuilder buf = new StringBuilder();

				buf.append("<").append(this.getElementName()).append(" xmlns=\"").append(this.getNamespace()).append("\"")
						.append(">");
				buf.append("<serial>").append(formatStr(EMessage.this.getSerial())).append("</serial>");
				buf.append("<ecode>").append(formatStr(EMessage.this.getEcode())).append("</ecode>");
				buf.append("<icode>").append(formatInt(EMessage.this.getIcode())).append("</icode>");
				buf.append("<data>").append(JsonUtil.getJsonUtil().getGson().toJson(model)).append("</data>");
				buf.append("<rcode>").append(formatInt(EMessage.this.getRcode())).append("</rcode>");
				buf.append("<rmsg>").append(formatStr(EMessage.this.getRmsg())).append("</rmsg>");
				buf.append("<date>").append(formatDate(EMessage.this.getDate())).append("</date>");
				
				buf.append("</").append(this.getElementName()).append(">");
				
				return buf.toString();
			}

			@Override
			public String getNamespace() {
				return "http://www.drarano.com/app";
			}

			@Override
			public String getElementName() {
				return "x";
			}
			
		});
	}
	
	/**
	 * Null or whitespace-only strings become empty text and all others are XML-escaped, so a&b is
	 * written as a&amp;b.
	 */
	private String formatStr(String s){
		if(s==null||s.matches("\\s*"))
			return "";
		else
			return StringUtils.escapeForXML(s);
	}
	
	private String formatInt(Integer i){
		if(i==null)
			return "";
		else
			return Integer.toString(i);
	}
	
	/**
	 * A null date is stamped with the current epoch milliseconds every time toXML runs, so two
	 * serializations of a dateless message may differ.
	 */
	private String formatDate(Long date){
		if(date==null)
			return String.valueOf(new Date().getTime());
		else
			return String.valueOf(date);
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getEcode() {
		return ecode;
	}

	public void setEcode(String ecode) {
		this.ecode = ecode;
	}

	public Integer getIcode() {
		return icode;
	}

	public void setIcode(Integer icode) {
		this.icode = icode;
	}

	public Integer getRcode() {
		return rcode;
	}

	public void setRcode(Integer rcode) {
		this.rcode = rcode;
	}

	public String getRmsg() {
		return rmsg;
	}

	public void setRmsg(String rmsg) {
		this.rmsg = rmsg;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}

}
