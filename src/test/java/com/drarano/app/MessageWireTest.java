/*
 * Round-trips each message type through its own toXML and Smack's message parser, then through the
 * constructor that takes the parsed Message, and checks that the fields come back. It also checks
 * that blank XML fields read back as null and that models are null without app data. It checks how
 * the Gson style adapters handle unknown numbers and how they format output. The tests share no
 * state, and parse builds a new parser for each call.
 */
package com.drarano.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarano.app.style.EMessageStyle;
import com.drarano.app.style.EMessageStyle1;
import com.drarano.app.style.EMessageStyle2;
import com.drarano.app.style.PMessageStyle;
import com.drarano.app.style.PMessageStyle1;
import com.drarano.app.style.PMessageStyle2;
import com.drarano.util.JsonUtil;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Each message type is written with toXML and read back the way Smack hands a received message
 * over.
 */
public class MessageWireTest {

	/**
	 * Namespace processing is turned on so the x extension keeps its namespace. next() moves the
	 * parser onto the message start tag, where parseMessage expects to begin.
	 */
	static Message parse(String xml) throws Exception {
		XmlPullParser parser = new MXParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));
		parser.next();
		return (Message) PacketParserUtils.parseMessage(parser);
	}

	@Test
	public void eMessageKeepsItsFieldsAndStyles() throws Exception {
		// The assertions below read serial, icode, rcode, rmsg and date back from these arguments.
		EMessage sent = new EMessage("s1", "SZ10001", 201, 0, "ok", 42L);
		EMessageModel model = new EMessageModel();
		model.setFrom("SZ10001");
		model.setEmtype(2);
		// A value past the int range checks that validity survives the JSON as a Long.
		model.setValidity(1700000000000L);
		EMessageStyle1 style1 = new EMessageStyle1();
		// Non-ASCII text checks that characters survive both the XML and the JSON layers.
		style1.setTitle("样式1");
		style1.setUrl("http://a");
		EMessageStyle2 style2 = new EMessageStyle2();
		style2.setPic("http://p");
		// Two different subclasses in one list check that each entry comes back as its own class;
		// a base-type entry would make the casts below throw ClassCastException.
		model.setBody(Arrays.<EMessageStyle>asList(style1, style2));
		sent.addEModel(model);

		EMessage got = new EMessage(parse(sent.toXML()));
		assertEquals("s1", got.getSerial());
		assertEquals(Integer.valueOf(201), got.getIcode());
		assertEquals(Integer.valueOf(0), got.getRcode());
		assertEquals("ok", got.getRmsg());
		assertEquals(Long.valueOf(42L), got.getDate());
		EMessageModel m = got.getEModel();
		assertEquals("SZ10001", m.getFrom());
		assertEquals(Integer.valueOf(2), m.getEmtype());
		assertEquals(Long.valueOf(1700000000000L), m.getValidity());
		EMessageStyle1 b1 = (EMessageStyle1) m.getBody().get(0);
		assertEquals("样式1", b1.getTitle());
		assertEquals("http://a", b1.getUrl());
		// The test never sets this number by hand; it comes from the subclass constructor and must
		// survive the trip.
		assertEquals(Integer.valueOf(1), b1.getStyle());
		EMessageStyle2 b2 = (EMessageStyle2) m.getBody().get(1);
		assertEquals("http://p", b2.getPic());
		assertEquals(Integer.valueOf(2), b2.getStyle());
	}

	@Test
	public void pMessageKeepsItsFieldsAndStyles() throws Exception {
		PMessage sent = new PMessage("s2", "SZ10001", 204);
		PMessageModel model = new PMessageModel();
		model.setFname("测试用户");
		// Checks that the underscore-named field keeps its JSON key in both directions.
		model.setMsg_src(11);
		PMessageStyle1 style1 = new PMessageStyle1();
		style1.setContent("hi");
		PMessageStyle2 style2 = new PMessageStyle2();
		style2.setPic("http://p");
		model.setBody(Arrays.<PMessageStyle>asList(style1, style2));
		sent.addPModel(model);

		PMessage got = new PMessage(parse(sent.toXML()));
		assertEquals("s2", got.getSerial());
		assertEquals(Integer.valueOf(204), got.getIcode());
		PMessageModel m = got.getPModel();
		assertEquals("测试用户", m.getFname());
		assertEquals(Integer.valueOf(11), m.getMsg_src());
		assertEquals("hi", ((PMessageStyle1) m.getBody().get(0)).getContent());
		assertEquals("http://p", ((PMessageStyle2) m.getBody().get(1)).getPic());
	}

	@Test
	public void stateReportAndUserInfoKeepTheirFields() throws Exception {
		StateReportMessage report = new StateReportMessage("s3", "SZ10001", 203, 0, "done");
		// StateReportModel has no fields, so the check below can only prove that some model comes
		// back.
		report.addStateReportModel(new StateReportModel());
		StateReportMessage gotReport = new StateReportMessage(parse(report.toXML()));
		assertEquals("s3", gotReport.getSerial());
		assertEquals(Integer.valueOf(203), gotReport.getIcode());
		assertEquals("done", gotReport.getRmsg());
		assertTrue(gotReport.getStateReportModel() != null);

		UserInfoModel u1 = new UserInfoModel();
		u1.setUsername("u1");
		u1.setUname("Li");
		UserInfoModel u2 = new UserInfoModel();
		u2.setUsername("u2");
		u2.setUname("Wang");
		UserInfoMessage info = new UserInfoMessage("s4", "SZ10001", 111);
		// The list is asserted by index, so the JSON array must keep the order u1, u2.
		info.addUserInfo(Arrays.asList(u1, u2));
		UserInfoMessage gotInfo = new UserInfoMessage(parse(info.toXML()));
		assertEquals("s4", gotInfo.getSerial());
		assertEquals(Integer.valueOf(111), gotInfo.getIcode());
		List<UserInfoModel> users = gotInfo.getuserInfo();
		assertEquals(2, users.size());
		assertEquals("u1", users.get(0).getUsername());
		assertEquals("Wang", users.get(1).getUname());
	}

	@Test
	public void blankFieldsComeBackAsNull() throws Exception {
		// Whitespace-only and empty elements must read back as null, while a real value such as E1
		// comes through unchanged.
		EMessage got = new EMessage(parse("<message><x xmlns=\"http://www.drarano.com/app\">"
				+ "<serial> </serial><ecode>E1</ecode><icode></icode><data>{}</data>"
				+ "<rcode></rcode><rmsg>  </rmsg></x></message>"));
		assertNull(got.getSerial());
		assertEquals("E1", got.getEcode());
		assertNull(got.getIcode());
		assertNull(got.getRcode());
		assertNull(got.getRmsg());
	}

	@Test
	public void modelsOfAMessageWithoutAppExtensionAreNull() {
		// Messages with no app data attached must give null from their model getters rather than
		// throw.
		assertNull(new EMessage().getEModel());
		assertNull(new PMessage().getPModel());
		assertNull(new StateReportMessage("s", "SZ10001", 203).getStateReportModel());
		assertNull(new UserInfoMessage().getuserInfo());
	}

	@Test
	public void unknownStyleNumberComesBackAsNull() {
		// Style 11 matches none of the E classes, which stop at 10, and the entry stays in the
		// list as null rather than being dropped; the test expects the same for 5 with PMessage.
		EMessageModel e = JsonUtil.getJsonUtil().getGson().fromJson("{\"body\":[{\"style\":\"11\"}]}", EMessageModel.class);
		assertEquals(1, e.getBody().size());
		assertNull(e.getBody().get(0));
		PMessageModel p = JsonUtil.getJsonUtil().getGson().fromJson("{\"body\":[{\"style\":5}]}", PMessageModel.class);
		assertNull(p.getBody().get(0));
	}

	@Test
	public void styleIsWrittenWithEveryValueAsString() {
		EMessageStyle1 style = new EMessageStyle1();
		style.setTitle("t");
		// Gson picks an adapter registered with registerTypeAdapter by the exact declared type, so
		// serialising as EMessageStyle goes through the adapter, while serialising as
		// EMessageStyle1 would not.
		String json = JsonUtil.getJsonUtil().getGson().toJson(style, EMessageStyle.class);
		assertTrue(json, json.contains("\"style\":\"1\""));
		assertTrue(json, json.contains("\"title\":\"t\""));
		// The unset url is written as an empty string, and the style number is written as the
		// string "1".
		assertTrue(json, json.contains("\"url\":\"\""));
	}
}
