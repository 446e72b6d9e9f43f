/*
 * Wraps a chat message whose "x" extension in the app namespace carries serial, ecode, icode,
 * rcode, rmsg and date, plus a list of UserInfoModel entries encoded as a JSON array in a data
 * element. To send, fill the fields through a constructor or setters, then call addUserInfo, which
 * attaches an extension that renders the fields lazily on each toXML. To receive, wrap a Message
 * with the copying constructor. It moves the packet basics and the foreign extensions across,
 * reads the app extension's children into the fields, and re-attaches a rebuilt extension.
 * getuserInfo decodes the list again from the attached extension.
 */
package com.drarano.app;

import com.google.gson.reflect.TypeToken;
import com.drarano.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Mirrors StateReportMessage field for field, but carries a list of user records instead of one
 * model.
 */
public class UserInfoMessage extends Message {
	private String serial;
	private String ecode;
	private Integer icode;
	private Integer rcode;
	private String rmsg;
	private Long date;

	/**
	 * Leaves every field null, so a later addUserInfo writes empty elements and the current time
	 * as the date.
	 */
	public UserInfoMessage() {
	}
    
	
	public UserInfoMessage(String serial, String ecode, Integer icode) {
		this.serial=serial;
		this.ecode=ecode;
		this.icode=icode;
	}

	public UserInfoMessage(String serial, String ecode, Integer icode,Long date) {
		this.serial=serial;
		this.ecode=ecode;
		this.icode=icode;
		this.date=date;
	}
	
	public UserInfoMessage(String serial, String ecode, Integer icode,Integer rcode,String rmsg) {
		this.serial=serial;
		this.ecode=ecode;
		this.icode=icode;
		this.rcode=rcode;
		this.rmsg=rmsg;
	}
	
	public UserInfoMessage(String serial, String ecode, Integer icode,Integer rcode,String rmsg,Long date) {
		this.serial=serial;
		this.ecode=ecode;
		this.icode=icode;
		this.rcode=rcode;
		this.rmsg=rmsg;
		this.date=date;
	}

	/**
	 * Parse failures of the extension XML are only printed, leaving the fields null, but a
	 * non-numeric icode, rcode or date propagates NumberFormatException to the caller.
	 */
	public UserInfoMessage(Message message) {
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
			// Other extensions are carried over as they are; the app extension is left out because
			// the one rebuilt below replaces it.
			for (PacketExtension pe : extensions) {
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
		
		PacketExtension extension = message.getExtension("x", "http://www.drarano.com/app");
		
		if(extension!=null){
			try {
				// Serializing and reparsing gives one code path for the generic form Smack
				// delivers and for the anonymous form built by addUserInfo.
				Document document = DocumentHelper.parseText(extension.toXML());
				Element root = document.getRootElement();
				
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
					// For example "<icode>3</icode>" gives 3, and "<icode></icode>" gives null.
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
				// When data is absent, no app extension is re-added, so getuserInfo on the copy
				// returns null.
				if(data!=null){
					// The TypeToken passes the generic element type to Gson, so the entries become
					// UserInfoModel objects rather than untyped maps.
					List<UserInfoModel> models = JsonUtil.getJsonUtil().getGson().fromJson(data,new TypeToken<List<UserInfoModel>>(){}.getType());
					this.addUserInfo(models);
				}
				
			} catch (DocumentException e) {
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Returns the decoded list from the data element, or null when the extension is absent or its
	 * XML fails to parse. The list created first is always replaced by the parsed result.
	 */
	public List<UserInfoModel> getuserInfo()
	{
		PacketExtension extension = this.getExtension("x","http://www.drarano.com/app");
		if (extension == null) {
			return null;
		}
		// This empty list is always replaced; a missing data element yields null from Gson, not an
		// empty list.
		List<UserInfoModel> models = new ArrayList<UserInfoModel>();
		
		try {
			Document document = DocumentHelper.parseText(extension.toXML());
			Element root = document.getRootElement();
			String data = root.elementText("data");
			
			models=JsonUtil.getJsonUtil().getGson().fromJson(data,new TypeToken<List<UserInfoModel>>(){}.getType());
			
			return models;
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return null;
		
	}

	/**
	 * models must be final for the anonymous extension to capture it. It is serialized on each
	 * toXML call, so entries added to the list afterwards are included.
	 */
	public void addUserInfo(final List<UserInfoModel> models) {
		this.addExtension(new PacketExtension() {

			@Override
			public String toXML() {
				StringBuilder buf = new StringBuilder();

				buf.append("<").append(this.getElementName()).append(" xmlns=\"").append(this.getNamespace()).append("\"")
						.append(">");

				buf.append("<serial>").append(formatStr(UserInfoMessage.this.getSerial())).append("</serial>");
				buf.append("<ecode>").append(formatStr(UserInfoMessage.this.getEcode())).append("</ecode>");
				buf.append("<icode>").append(formatInt(UserInfoMessage.this.getIcode())).append("</icode>");
				// The list is written as a JSON array between the data tags, the form the copying
				// constructor decodes with the same TypeToken.
				buf.append("<data>").append(JsonUtil.getJsonUtil().getGson().toJson(models)).append("</data>");
				buf.append("<rcode>").append(formatInt(UserInfoMessage.this.getRcode())).append("</rcode>");
				buf.append("<rmsg>").append(formatStr(UserInfoMessage.this.getRmsg())).append("</rmsg>");
				buf.append("<date>").append(formatDate(UserInfoMessage.this.getDate())).append("</date>");
				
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
	 * Null or whitespace-only input becomes "", and the rest is XML-escaped, for example "x&y"
	 * becomes "x&amp;y".
	 */
	private String formatStr(String s) {
		String r = s;
		if (r == null || r.matches("\\s*")) {
			r = "";
		}
		return StringUtils.escapeForXML(r);
	}

	private String formatInt(Integer i) {
		return i == null ? "" : Integer.toString(i);
	}

	/**
	 * A null date falls back to the current time at serialization, not the time the message was
	 * built.
	 */
	private String formatDate(Long date) {
		return date == null ? String.valueOf(new Date().getTime()) : String.valueOf(date);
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
