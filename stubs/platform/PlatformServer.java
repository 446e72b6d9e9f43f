/*
 * Stands in for the messaging platform's XMPP server, which can't be had here. It is written from
 * what the SDK sends and waits for, and does no more: plain jabber:client streams without TLS or
 * SASL, jabber:iq:auth login against stubs/accounts.txt, an empty roster, the user-info query
 * (icode 114), receipts for EMessages (2010) and PMessages (2050), and pushes typed on its standard
 * input as "ACCOUNT ICODE DATA" ("close" ends every session's stream).
 */
package platform;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * An accept thread hands each incoming socket to its own daemon Session thread, which opens the
 * reply stream on the client's first tag, parses every stanza below it into a dom4j element for
 * handle, and stops when the client ends its stream. A successful jabber:iq:auth login enters the
 * session in online, which is where push finds it, and the session leaves both online and sessions
 * when it ends. Every message a client sends is logged and queued for nextMessage before any
 * receipt goes back.
 */
public class PlatformServer {
	static final String APP = "http://www.drarano.com/app";

	/** ecode, username, password, uname */
	private final List<String[]> accounts = new ArrayList<String[]>();
	private final ServerSocket serverSocket;
	private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
	/** Logged-in sessions by lower-cased login name ecode$username. */
	private final Map<String, Session> online = new ConcurrentHashMap<String, Session>();
	private final BlockingQueue<Element> received = new LinkedBlockingQueue<Element>();
	private final AtomicLong counter = new AtomicLong();

	public PlatformServer(int port, String accountsFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(accountsFile), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				accounts.add(line.trim().split("\\s+", 4));
			}
		}
		serverSocket = new ServerSocket(port);
		new Thread(this::accept, "platform-accept").start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	private void accept() {
		try {
			while (true) {
				Session session = new Session(serverSocket.accept());
				sessions.add(session);
				Thread thread = new Thread(session, "platform-session");
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException e) {
			// the server socket was closed by stop()
		}
	}

	private String[] account(String login) {
		for (String[] a : accounts) {
			if ((a[0] + "$" + a[1]).equalsIgnoreCase(login)) {
				return a;
			}
		}
		return null;
	}

	/** Sends the account's session a message carrying the app x; false when it is not online. */
	public boolean push(String account, String icode, String data) throws IOException {
		Session session = online.get(account.toLowerCase());
		if (session == null) {
			return false;
		}
		Element message = session.stanza("message", null, "push" + counter.incrementAndGet(), session.jid);
		Element x = app(message, System.currentTimeMillis() + "_" + counter.incrementAndGet(),
				account(account)[0], icode, data);
		x.addElement("date").setText(String.valueOf(System.currentTimeMillis()));
		session.send(message.asXML());
		return true;
	}

	/** Ends every session's stream, as the platform does when it closes a connection. */
	public void close() throws IOException {
		for (Session session : sessions) {
			session.send("</stream:stream>");
		}
	}

	/** Drops every socket without ending the streams. */
	public void stop() throws IOException {
		serverSocket.close();
		for (Session session : sessions) {
			session.socket.close();
		}
	}

	/** The next message stanza a client sent, or null after the timeout. */
	public Element nextMessage(long seconds) throws InterruptedException {
		return received.poll(seconds, TimeUnit.SECONDS);
	}

	private static Element app(Element parent, String serial, String ecode, String icode, String data) {
		Element x = parent.addElement(QName.get("x", APP));
		x.addElement("serial").setText(serial == null ? "" : serial);
		x.addElement("ecode").setText(ecode == null ? "" : ecode);
		x.addElement("icode").setText(icode);
		x.addElement("data").setText(data == null ? "" : data);
		x.addElement("rcode").setText("0");
		return x;
	}

	/** Reads the element the parser stands on, with its children, up to its end tag. */
	private static Element read(XmlPullParser parser) throws Exception {
		Element element = DocumentHelper.createElement(QName.get(parser.getName(), parser.getNamespace()));
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			element.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				element.add(read(parser));
			} else if (event == XmlPullParser.TEXT) {
				element.addText(parser.getText());
			}
		}
		return element;
	}

	private class Session implements Runnable {
		private final Socket socket;
		private final Writer out;
		private String host;
		private String login;
		private String jid;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		public void run() {
			try {
				XmlPullParser parser = new MXParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				parser.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && parser.getDepth() == 1) {
						host = parser.getAttributeValue("", "to");
						send("<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
								+ " xmlns:stream='http://etherx.jabber.org/streams' id='stream" + counter.incrementAndGet()
								+ "' from='" + host + "' version='1.0'><stream:features/>");
					} else if (event == XmlPullParser.START_TAG) {
						handle(read(parser));
					} else if (event == XmlPullParser.END_TAG) {
						break;
					}
				}
			} catch (Exception e) {
				// the client went away
			} finally {
				sessions.remove(this);
				if (login != null) {
					online.remove(login, this);
				}
				try {
					socket.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}

		synchronized void send(String xml) throws IOException {
			out.write(xml);
			out.flush();
		}

		Element stanza(String name, String type, String id, String to) {
			Element stanza = DocumentHelper.createElement(name);
			stanza.addAttribute("type", type);
			stanza.addAttribute("id", id);
			stanza.addAttribute("to", to);
			stanza.addAttribute("from", host);
			return stanza;
		}

		private void handle(Element stanza) throws IOException {
			String type = stanza.attributeValue("type");
			String id = stanza.attributeValue("id");
			Element query = stanza.element("query");
			String queryNamespace = query == null ? "" : query.getNamespaceURI();
			Element x = stanza.element(QName.get("x", APP));
			if ("message".equals(stanza.getName())) {
				message(stanza, x);
			} else if (!"iq".equals(stanza.getName())) {
				return;
			} else if ("jabber:iq:auth".equals(queryNamespace) && "get".equals(type)) {
				Element reply = stanza("iq", "result", id, null);
				Element fields = reply.addElement(QName.get("query", "jabber:iq:auth"));
				fields.addElement("username");
				fields.addElement("password");
				fields.addElement("resource");
				send(reply.asXML());
			} else if ("jabber:iq:auth".equals(queryNamespace) && "set".equals(type)) {
				String username = query.elementTextTrim("username");
				String[] account = account(username);
				if (account != null && account[2].equals(query.elementText("password"))) {
					login = username.toLowerCase();
					jid = username + "@" + host + "/" + query.elementTextTrim("resource");
					online.put(login, this);
					send(stanza("iq", "result", id, jid).asXML());
				} else {
					Element reply = stanza("iq", "error", id, null);
					Element error = reply.addElement("error").addAttribute("code", "401").addAttribute("type", "auth");
					error.addElement(QName.get("not-authorized", "urn:ietf:params:xml:ns:xmpp-stanzas"));
					send(reply.asXML());
				}
			} else if ("jabber:iq:roster".equals(queryNamespace) && "get".equals(type)) {
				Element reply = stanza("iq", "result", id, null);
				reply.addElement(QName.get("query", "jabber:iq:roster"));
				send(reply.asXML());
			} else if (x != null && "114".equals(x.elementTextTrim("icode")) && "get".equals(type)) {
				String ecode = x.elementTextTrim("ecode");
				String username = JsonParser.parseString(x.elementText("data")).getAsJsonObject().get("username").getAsString();
				List<Map<String, String>> users = new ArrayList<Map<String, String>>();
				for (String[] a : accounts) {
					if (a[0].equals(ecode) && a[1].equals(username)) {
						Map<String, String> user = new LinkedHashMap<String, String>();
						user.put("username", a[1]);
						user.put("uname", a[3]);
						users.add(user);
					}
				}
				Element reply = stanza("iq", "result", id, stanza.attributeValue("from"));
				app(reply, x.elementText("serial"), ecode, "1140", new Gson().toJson(users)).addElement("rmsg");
				send(reply.asXML());
			}
		}

		private void message(Element stanza, Element x) throws IOException {
			String from = stanza.attributeValue("from");
			String body = stanza.elementText("body");
			String serial = x == null ? null : x.elementText("serial");
			String icode = x == null ? null : x.elementText("icode");
			String data = x == null ? null : x.elementText("data");
			System.out.println("message from " + from + " type=" + stanza.attributeValue("type") + " body=" + body
					+ " icode=" + icode + " serial=" + serial + " data=" + data);
			received.add(stanza);
			String receipt = "EMessage".equals(body) ? "2010" : "PMessage".equals(body) ? "2050" : null;
			if (x != null && receipt != null && host.equals(stanza.attributeValue("to"))) {
				Element reply = stanza("message", null, stanza.attributeValue("id"), from);
				app(reply, serial, x.elementText("ecode"), receipt, data);
				send(reply.asXML());
			}
		}
	}

	public static void main(String[] args) throws Exception {
		PlatformServer server = new PlatformServer(args.length > 0 ? Integer.parseInt(args[0]) : 5222,
				args.length > 1 ? args[1] : "stubs/accounts.txt");
		System.out.println("platform stand-in listening on port " + server.getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] parts = line.trim().split("\\s+", 3);
			if ("close".equals(line.trim())) {
				server.close();
			} else if (parts.length == 3) {
				if (!server.push(parts[0], parts[1], parts[2])) {
					System.out.println(parts[0] + " is not online");
				}
			} else if (!line.trim().isEmpty()) {
				System.out.println("type ACCOUNT ICODE DATA, or close");
			}
		}
	}
}
