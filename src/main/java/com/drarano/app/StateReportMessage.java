/*
 * Builds and reads chat messages whose "x" extension in the app namespace carries serial, ecode,
 * icode, rcode, rmsg and date, plus a StateReportModel encoded as JSON in a data element. Outgoing
 * messages start from a field constructor, and then addStateReportModel attaches an extension that
 * renders the current fields each time toXML runs. Incoming messages go through the
 * Message-copying constructor. It copies the packet basics and the other extensions, parses the
 * app extension with dom4j to fill the fields, and rebuilds that extension from the decoded model.
 * getStateReportModel decodes the model again from whichever app extension is attached.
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

/**
 * Chat message that carries a state report in an "x" extension in the drarano app namespace. The
 * plain fields mirror that extension's child elements, and addStateReportModel writes them back
 * out.
 */
public class StateReportMessage extends Message {
	/**
	 * A null field means absent: on write, a null or whitespace-only value becomes an empty
	 * element, and on read an empty element becomes null again.
	 */
	private String serial;
	private String ecode;
	private Integer icode;
	private Integer rcode;
	private String rmsg;
	/**
	 * When null, each toXML call writes the current time in epoch milliseconds, so two
	 * serializations of one message can carry different dates.
	 */
	private Long date;

	/**
	 * The fields left out of this constructor stay null until a setter or the copying constructor
	 * fills them.
	 */
	public StateReportMessage(String serial, String ecode, Integer icode) {
		this.serial=serial;
		this.ecode=ecode;
		this.icode=icode;
	}

	public StateReportMessage(String serial, String ecode, Integer icode,Long date) {
		this.serial=serial;
		this.ecode=ecode;
		this.icode=icode;
		this.date=date;
	}
	
	public StateReportMessage(String serial, String ecode, Integer icode,Integer rcode,String rmsg) {
		this.serial=serial;
		this.ecode=ecode;
		this.icode=icode;
		this.rcode=rcode;
		this.rmsg=rmsg;
	}
	
	public StateReportMessage(String serial, String ecode, Integer icode,Integer rcode,String rmsg,Long date) {
		this.serial=serial;
		this.ecode=ecode;
		this.icode=icode;
		this.rcode=rcode;
		this.rmsg=rmsg;
		this.date=date;
	}
	
	/**
	 * A non-numeric icode, rcode or date throws NumberFormatException out of this constructor. XML
	 * that fails to parse is only printed, and the fields then stay null.
	 */
	public StateReportMessage(Message message) {
		this.setPacketID(message.getPacketID());
		this.setType(message.getType());
		this.setFrom(message.getFrom());
		this.setTo(message.getTo());

		String subject = message.getSubject();
		if (subject != null) {
			this.setSubject(subject);
		}

		String body = message.getBody();
		if (body != null) {
			this.setBody(body);
		}

		Collection<PacketExtension> extensions = message.getExtensions();
		if (extensions != null) {
			for (PacketExtension pe : extensions) {
				// The incoming app extension is skipped so that only the copy rebuilt below from
				// the parsed values is attached.
				if ("x".equalsIgnoreCase(pe.getElementName())
						&& "http://www.drarano.com/app".equalsIgnoreCase(pe
								.getNamespace())) {
					continue;
				}
				this.addExtension(pe);
			}
		}

		XMPPError error = message.getError();
		if (error != null) {
			this.setError(error);
		}
		
		PacketExtension extension = message.getExtension("x",
				"http://www.drarano.com/app");
		
		if(extension!=null){
			try {
				
				// Reparsing the toXML output reads the extension the same way whether Smack
				// delivered it as a generic extension or it is the anonymous one from
				// addStateReportModel.
				Document document = DocumentHelper.parseText(extension.toXML());
				Element root = document.getRootElement();
				
				// elementText gives null when the named child is missing.
				String serial= root.elementText("serial");
				String ecode= root.elementText("ecode");
				String icode= root.elementText("icode");
				String rcode= root.elementText("rcode");
				String rmsg= root.elementText("rmsg");
				String date= root.elementText("date");
				
				
				//serial
				if(serial!=null&&!serial.matches("\\s*")){
					this.serial=serial;
				}else{
					this.serial=null;
				}
				//ecode
				if(ecode!=null&&!ecode.matches("\\s*")){
					this.ecode=ecode;
				}else{
					this.ecode=null;
				}
				
				//icode
				if(icode!=null&&!icode.matches("\\s*")){
					// For example "42" becomes 42, while "abc" throws NumberFormatException, which
					// the DocumentException handler does not catch.
					this.icode=Integer.parseInt(icode);
				}else{
					this.icode=null;
				}
				
				//rcode
				if(rcode!=null&&!rcode.matches("\\s*")){
					this.rcode=Integer.parseInt(rcode);
				}else{
					this.rcode=null;
				}
				
				//rmsg
				if(rmsg!=null&&!rmsg.matches("\\s*")){
					this.rmsg=rmsg;
				}else{
					this.rmsg=null;
				}
				
				//date
				if(date!=null&&!date.matches("\\s*")){
					this.date=Long.parseLong(date);
				}else{
					this.date=null;
				}
				
				String data=root.elementText("data");
				// Without a data element the app extension is not re-added, so the copy carries
				// the fields but no app extension.
				if(data!=null){
					StateReportModel model =JsonUtil.getJsonUtil().getGson().fromJson(data, StateReportModel.class);
					this.addStateReportModel(model);
				}
				
			} catch (DocumentException e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Decodes the model from the data element of the app extension. Returns null when that
	 * extension is absent or its XML fails to parse.
	 */
	public StateReportModel getStateReportModel()
	{
		PacketExtension extension = this.getExtension("x",
				"http://www.drarano.com/app");
		if (extension == null) {
			return null;
		}
		// This default instance is always overwritten; a missing data element makes Gson return
		// null.
		StateReportModel model = new StateReportModel();
		
		try {

			Document document = DocumentHelper.parseText(extension.toXML());
			Element root = document.getRootElement();
			String data = root.elementText("data");
			
			model=JsonUtil.getJsonUtil().getGson().fromJson(data, StateReportModel.class);
			
			return model;
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * The extension holds this model but reads the other fields through the outer message on each
	 * toXML call, so setters called afterwards still reach the XML that is sent.
	 */
	public void addStateReportModel(StateReportModel model) {
		this.addExtension(new PacketExtension() {

			@Override
			public String toXML() {
				StringBuilder buf = new StringBuilder();

				buf.append("<").append(this.getElementName()).append(" xmlns=\"")
						.append(this.getNamespace()).append("\"").append(">");

				// The children are written as serial, ecode, icode, data, rcode, rmsg, date, and
				// the reader looks each one up by name.
				buf.append("<serial>").append(
						formatStr(StateReportMessage.this.getSerial()))
						.append("</serial>");
				buf.append("<ecode>").append(
						formatStr(StateReportMessage.this.getEcode())).append(
						"</ecode>");
				buf.append("<icode>").append(
						formatInt(StateReportMessage.this.getIcode())).append(
						"</icode>");
				// Gson serializes the model on every toXML call, so later changes to the same
				// model object also appear in the output.
				buf.append("<data>").append(JsonUtil.getJsonUtil().getGson().toJson(model)).append(
						"</data>");
				buf.append("<rcode>").append(
						formatInt(StateReportMessage.this.getRcode())).append(
						"</rcode>");
				buf.append("<rmsg>").append(
						formatStr(StateReportMessage.this.getRmsg())).append(
						"</rmsg>");
				buf.append("<date>").append(
						formatDate(StateReportMessage.this.getDate())).append(
						"</date>");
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
	 * Null or whitespace-only input becomes "", and XML special characters are escaped, for
	 * example "a<b" becomes "a&lt;b".
	 */
	private String formatStr(String s) {
		String r = s;
		if (r == null || r.matches("\\s*")) {
			r = "";
		}
		return StringUtils.escapeForXML(r);
	}

	/**
	 * For example 7 gives "7" and null gives "", which the reader turns back into null.
	 */
	private String formatInt(Integer i) {
		return i == null ? "" : Integer.toString(i);
	}

	private String formatDate(Long date) {
		return date == null ? String.valueOf(new Date().getTime()) : String
				.valueOf(date);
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
