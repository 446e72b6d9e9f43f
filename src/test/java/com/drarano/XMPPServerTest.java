/*
 * Runs XMPPServer end to end over a real socket against PlatformServer. @Before starts
 * PlatformServer on a free port with accounts read from a file and logs in one account, and @After
 * logs out and stops it. Outgoing stanzas are checked by polling what PlatformServer received.
 * Incoming traffic is checked through Recorder, which queues each listener call so a test can wait
 * for the calls in order. The receipt icodes 2010 and 2050 and the user-info reply 1140 are the
 * values PlatformServer sends back, so these tests check parsing and dispatch on the client side.
 */
package com.drarano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarano.app.EMessage;
import com.drarano.app.EMessageModel;
import com.drarano.app.PMessage;
import com.drarano.app.PMessageModel;
import com.drarano.app.StateReportMessage;
import com.drarano.app.UserInfoMessage;
import com.drarano.app.UserInfoModel;
import com.drarano.app.style.EMessageStyle;
import com.drarano.app.style.EMessageStyle1;
import com.drarano.app.style.PMessageStyle;
import com.drarano.app.style.PMessageStyle1;
import com.drarano.listener.ConnectionListener;
import com.drarano.listener.EMessageReceiptListener;
import com.drarano.listener.PMessageListener;
import com.drarano.listener.PMessageReceiptListener;
import com.drarano.listener.StateReportMessageListener;
import com.drarano.listener.SynUserInfoListener;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dom4j.Element;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import platform.PlatformServer;

/**
 * The SDK's jobs through XMPPServer, against the platform stand-in in stubs/.
 */
public class XMPPServerTest {
	private static final String APP = "http://www.drarano.com/app";

	/**
	 * Both are created fresh for each test and torn down after it, so no session carries over
	 * between tests.
	 */
	private PlatformServer platform;
	private XMPPServer server;

	/** Tells every listener call as its kind and message, in order. */
	static class Recorder implements EMessageReceiptListener, PMessageReceiptListener, PMessageListener,
			StateReportMessageListener, SynUserInfoListener, ConnectionListener {
		/**
		 * A thread-safe queue, because listener calls may come from a thread other than the
		 * test's; each entry is a kind string followed by the argument or null.
		 */
		final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

		public void processEMessageReceipt(EMessage emessage) { events.add(new Object[]{"EMessageReceipt", emessage}); }
		public void processPMessageReceipt(PMessage pmessage) { events.add(new Object[]{"PMessageReceipt", pmessage}); }
		public void processPMessage(PMessage pmessage) { events.add(new Object[]{"PMessage", pmessage}); }
		public void processMessage(StateReportMessage srmsg) { events.add(new Object[]{"StateReport", srmsg}); }
		public void processSynUserInfo(UserInfoMessage message) { events.add(new Object[]{"SynUserInfo", message}); }
		public void connectionClosed() { events.add(new Object[]{"closed", null}); }
		public void connectionClosedOnError(Exception e) { events.add(new Object[]{"closedOnError", e}); }
		/**
		 * The seconds are dropped, because tests check only the kind of call.
		 */
		public void reconnectingIn(int seconds) { events.add(new Object[]{"reconnectingIn", null}); }
		public void reconnectionSuccessful() { events.add(new Object[]{"reconnected", null}); }
		public void reconnectionFailed(Exception e) { events.add(new Object[]{"reconnectionFailed", e}); }

		/**
		 * Waits up to 5 seconds for the next call and fails on timeout. Because it checks the kind
		 * of the head entry, calls must arrive in the expected order, and any unexpected call in
		 * between fails the test.
		 */
		Object next(String kind) throws InterruptedException {
			Object[] event = events.poll(5, TimeUnit.SECONDS);
			assertNotNull("no " + kind + " came", event);
			assertEquals(kind, event[0]);
			return event[1];
		}
	}

	@Before
	public void start() throws Exception {
		// Port 0 lets the operating system choose a free port, which connect reads back through
		// getPort.
		platform = new PlatformServer(0, "stubs/accounts.txt");
		server = connect("13000000001", "PASSWORD");
	}

	@After
	public void stop() throws Exception {
		// This also runs after a test that already logged out, so a second logout must not throw.
		server.logout();
		// Closes the listening socket and every session socket, which also tears down a second
		// server a test has connected.
		platform.stop();
	}

	private XMPPServer connect(String username, String password) throws EMPException {
		XMPPServer s = new XMPPServer();
		s.init("127.0.0.1", platform.getPort(), false);
		s.login("SZ10001", username, password);
		return s;
	}

	private Element nextMessage() throws InterruptedException {
		Element message = platform.nextMessage(5);
		assertNotNull("the stand-in got no message", message);
		return message;
	}

	@Test
	public void loginAddressesTheAccountAndLogoutDisconnects() {
		// The expected user is the ecode and the username, lower-cased and joined by $, at the
		// host with resource 2. PlatformServer keeps the username as sent, so the lower case comes
		// from the client.
		assertEquals("sz10001$13000000001@127.0.0.1/2", server.getConnection().getUser());
		server.logout();
		// After logout, the same connection object reports that it is disconnected.
		assertFalse(server.getConnection().isConnected());
	}

	@Test
	public void failuresToConnectOrLogInThrowEMPException() throws Exception {
		// Binding port 0 and then closing the socket gives a port that was free a moment ago and
		// now has no listener, so init meets a refused connection.
		int deadPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		try {
			// Any exception type other than EMPException would escape the catch and fail the test.
			new XMPPServer().init("127.0.0.1", deadPort, false);
			fail("connected to a port where nothing listens");
		} catch (EMPException expected) {
		}
		try {
			// PlatformServer answers a wrong password with a 401 not-authorized error iq.
			connect("13000000001", "wrong");
			fail("logged in with a wrong password");
		} catch (EMPException expected) {
		}
	}

	@Test
	public void pushedEMessagesComeBackAsReceipts() throws Exception {
		Recorder recorder = new Recorder();
		server.addListener(recorder);
		List<EMessage> messages = new ArrayList<EMessage>();
		// The second serial holds < and &, which must be escaped in the XML and restored on
		// receipt.
		for (String serial : Arrays.asList("e1", "e<2&")) {
			EMessage message = new EMessage(serial, "SZ10001", 201);
			EMessageModel model = new EMessageModel();
			EMessageStyle1 style = new EMessageStyle1();
			style.setTitle("t-" + serial);
			// The explicit type argument makes this a List<EMessageStyle>, which matches setBody.
			model.setBody(Collections.<EMessageStyle>singletonList(style));
			message.addEModel(model);
			messages.add(message);
		}
		// Both messages go out in one call. Only the first stanza is inspected, but a receipt is
		// awaited for each one, in send order.
		server.pushEMessages(messages);

		Element sent = nextMessage();
		// PlatformServer returns a receipt only for a message whose body is EMessage or PMessage,
		// sent to its host and carrying the app x.
		assertEquals("headline", sent.attributeValue("type"));
		assertEquals("EMessage", sent.elementText("body"));
		assertTrue(sent.element("x").elementText("data").contains("\"title\":\"t-e1\""));
		for (String serial : Arrays.asList("e1", "e<2&")) {
			EMessage receipt = (EMessage) recorder.next("EMessageReceipt");
			assertEquals(serial, receipt.getSerial());
			// 2010 is the receipt icode for an EMessage body. PlatformServer echoes the serial and
			// data, so the title checks that the JSON survives the full round trip.
			assertEquals(Integer.valueOf(2010), receipt.getIcode());
			assertEquals("t-" + serial, ((EMessageStyle1) receipt.getEModel().getBody().get(0)).getTitle());
		}
	}

	@Test
	public void pushedPMessageComesBackAsReceipt() throws Exception {
		Recorder recorder = new Recorder();
		server.addListener(recorder);
		// The last argument is read back as rmsg below; its & and < check escaping.
		PMessage message = new PMessage("p1", "SZ10001", 204, null, "R&D <ok>");
		PMessageModel model = new PMessageModel();
		PMessageStyle1 style = new PMessageStyle1();
		style.setContent("hello");
		model.setBody(Collections.<PMessageStyle>singletonList(style));
		message.addPModel(model);
		server.pushPMessage(message);
		assertEquals("R&D <ok>", nextMessage().element("x").elementText("rmsg"));

		PMessage receipt = (PMessage) recorder.next("PMessageReceipt");
		assertEquals("p1", receipt.getSerial());
		// 2050 is the receipt icode for a PMessage body; the data is echoed, so the content checks
		// the model's JSON round trip.
		assertEquals(Integer.valueOf(2050), receipt.getIcode());
		assertEquals("hello", ((PMessageStyle1) receipt.getPModel().getBody().get(0)).getContent());
	}

	@Test
	public void pushMessageKeepsItsTypeAndUserInfoMessageArrives() throws Exception {
		// A plain Smack Message with type chat checks that pushMessage sends the type it was
		// given.
		Message plain = new Message();
		plain.setType(Message.Type.chat);
		plain.setBody("hi");
		server.pushMessage(plain);
		Element sent = nextMessage();
		assertEquals("chat", sent.attributeValue("type"));
		assertEquals("hi", sent.elementText("body"));

		UserInfoMessage info = new UserInfoMessage("u<1&", "SZ10001", 111);
		// An empty user list still produces a push; only the body and the escaped serial are
		// checked.
		info.addUserInfo(new ArrayList<UserInfoModel>());
		server.pushUserInfoMessage(info);
		sent = nextMessage();
		assertEquals("UserInfoMessage", sent.elementText("body"));
		assertEquals("u<1&", sent.element("x").elementText("serial"));

		StateReportMessage report = new StateReportMessage("s3", "SZ10001", 203, 0, "done & <ok>");
		// A null model is accepted, and the message still goes out with its rmsg.
		report.addStateReportModel(null);
		server.pushMessage(report);
		assertEquals("done & <ok>", nextMessage().element("x").elementText("rmsg"));
	}

	@Test
	public void getSynUserInfoGivesTheUsersThePlatformHolds() {
		// The third argument is the serial of the query, and the reply echoes it. PlatformServer
		// answers icode 114 with 1140 and lists the accounts that match both the ecode and the
		// username.
		UserInfoMessage info = server.getSynUserInfo("SZ10001", "13000000002", "aaaaa");
		assertEquals(Integer.valueOf(1140), info.getIcode());
		assertEquals("aaaaa", info.getSerial());
		assertEquals("SZ10001", info.getEcode());
		assertEquals(Integer.valueOf(0), info.getRcode());
		assertEquals(1, info.getuserInfo().size());
		assertEquals("Li Si", info.getuserInfo().get(0).getUname());
		// An unknown username gives an empty list, not null.
		assertTrue(server.getSynUserInfo("SZ10001", "13999999999", "b").getuserInfo().isEmpty());
	}

	@Test
	public void getSynUserInfoWithoutEcodeOrUsernameAsksNothing() {
		// This server is never initialised, so these calls must return null without touching a
		// connection; a whitespace-only ecode counts as blank.
		XMPPServer unconnected = new XMPPServer();
		assertNull(unconnected.getSynUserInfo(" ", "13000000002", "s"));
		assertNull(unconnected.getSynUserInfo("SZ10001", null, "s"));
	}

	@Test
	public void platformPushesReachTheListenersOfTheirIcode() throws Exception {
		Recorder recorder = new Recorder();
		server.addListener(recorder);
		// PlatformServer matches this key without regard to case, because it stores logins in
		// lower case.
		String account = "SZ10001$13000000001";
		// There is one push per icode: 203 and 207 should reach the state-report listener, 204 the
		// PMessage listener, 111 the user-info listener, and 999 none. The order of the next calls
		// below relies on this, because any event for 999 would break the sequence.
		platform.push(account, "203", "{}");
		platform.push(account, "207", "{}");
		// The & in fname must be unescaped from the XML before the JSON is parsed.
		platform.push(account, "204", "{\"fname\":\"R&D\"}");
		platform.push(account, "999", "{}");
		platform.push(account, "111", "[{\"username\":\"u7\",\"uname\":\"Wang\"}]");

		assertEquals(Integer.valueOf(203), ((StateReportMessage) recorder.next("StateReport")).getIcode());
		assertEquals(Integer.valueOf(207), ((StateReportMessage) recorder.next("StateReport")).getIcode());
		assertEquals("R&D", ((PMessage) recorder.next("PMessage")).getPModel().getFname());
		UserInfoMessage sync = (UserInfoMessage) recorder.next("SynUserInfo");
		assertEquals("SZ10001", sync.getEcode());
		assertEquals("Wang", sync.getuserInfo().get(0).getUname());
		// push returns false for an account that has no logged-in session.
		assertFalse(platform.push("demo00001$demo00001", "204", "{}"));
	}

	@Test
	public void listenersAreToldOnceAndNotAfterRemoval() throws Exception {
		Recorder kept = new Recorder();
		Recorder removed = new Recorder();
		// kept is added twice and removed is added then taken off. If the second add registered
		// kept again, the second event would be another PMessage and next("StateReport") would
		// fail.
		server.addListener(removed);
		server.addListener(kept);
		server.addListener(kept);
		server.removeListener(removed);
		platform.push("SZ10001$13000000001", "204", "{}");
		platform.push("SZ10001$13000000001", "207", "{}");

		kept.next("PMessage");
		kept.next("StateReport");
		// This is checked only after kept has seen both pushes, so any call made to removed
		// alongside them would already be queued.
		assertNull(removed.events.poll());
		try {
			// A null listener must be refused at once with a NullPointerException.
			server.addListener(null);
			fail("a null listener was taken");
		} catch (NullPointerException expected) {
		}
	}

	@Test
	public void streamEndAndDroppedSocketReachConnectionListener() throws Exception {
		Recorder recorder = new Recorder();
		server.addListener(recorder);
		// close sends the stream end tag but leaves the socket open, which the client must report
		// as a clean close.
		platform.close();
		recorder.next("closed");

		// A second account opens a new session, because the first connection is closed and the
		// next check needs a live one.
		XMPPServer other = connect("13000000002", "PASSWORD");
		Recorder otherRecorder = new Recorder();
		other.addListener(otherRecorder);
		// stop drops the sockets without ending the stream, which must be reported as
		// closedOnError, not as closed.
		platform.stop();
		otherRecorder.next("closedOnError");
	}
}
