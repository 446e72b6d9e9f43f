/*
 * Wraps one Smack XMPP connection for an app protocol carried in an x element of a single
 * namespace. init registers the parser for that element and connects, login attaches the two
 * internal listeners and authenticates, and logout detaches them and disconnects. Callers must
 * therefore use init, then login, before the push or query methods. Incoming messages carrying the
 * element are dispatched by their icode to the registered EMPListener types, and connection events
 * go to every registered connection listener. getSynUserInfo makes a blocking IQ request and turns
 * the reply into a UserInfoMessage.
 */
package com.drarano;

import com.google.gson.reflect.TypeToken;
import com.drarano.app.EMessage;
import com.drarano.app.PMessage;
import com.drarano.app.StateReportMessage;
import com.drarano.app.UserInfoMessage;
import com.drarano.app.UserInfoModel;
import com.drarano.listener.EMPListener;
import com.drarano.listener.EMessageReceiptListener;
import com.drarano.listener.PMessageListener;
import com.drarano.listener.PMessageReceiptListener;
import com.drarano.listener.StateReportMessageListener;
import com.drarano.listener.SynUserInfoListener;
import com.drarano.util.DraranoConstants;
import com.drarano.util.JsonUtil;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xml.sax.SAXException;

public class XMPPServer {

	/**
	 * Set only after connect succeeds in init; every other method dereferences it, so init must
	 * have completed first.
	 */
	private XMPPConnection con;

	/**
	 * Copy-on-write, so each dispatch loop iterates a snapshot and is not disturbed when a
	 * listener is added or removed during a callback or from another thread.
	 */
	private List<EMPListener> listeners = new CopyOnWriteArrayList<EMPListener>();

	public XMPPConnection getConnection(){
		if(con==null){
			return null;
		}
		return con;
	}

	/**
	 * Providers are registered through the ProviderManager singleton, so the registration applies
	 * to every connection in the JVM, not only this one.
	 */
	public void init(String host, int port, boolean reconnectionAllowed) throws EMPException {
		try{
			ConnectionConfiguration config = new ConnectionConfiguration(host, port);
			config.setReconnectionAllowed(reconnectionAllowed);
			SynUserInfoProvider provider = new SynUserInfoProvider();
			ProviderManager.getInstance().addIQProvider("x", "http://www.drarano.com/app", provider);
			ProviderManager.getInstance().addExtensionProvider("x", "http://www.drarano.com/app", provider);
			// This local shadows the field and is stored only after connect returns, so a failed
			// connect leaves the field at its previous value.
			XMPPConnection con = new XMPPConnection(config);
			con.connect();
			this.con = con;
		}catch(XMPPException xmppe){
			throw new EMPException(xmppe);
		}
	}

	/**
	 * Listeners are attached before authenticating, so packets that arrive as soon as the session
	 * is authenticated already reach the dispatch code.
	 */
	public void login(String ecode, String username, String password) throws EMPException {
		try{
			attachListeners();
			// the account is addressed as ecode$username
			con.login(ecode+"$"+username, password, DraranoConstants.CLIENT_RESOURCE);
		}catch(XMPPException xmppe){
			throw new EMPException(xmppe);
		}
	}

	/**
	 * The public listeners are cleared first, so nothing is forwarded for the disconnect. The
	 * internal listeners are then detached, and the connection is closed only if it is still open.
	 */
	public void logout(){
		if(listeners.size() != 0){
			listeners.clear();
		}
		if(conListener != null){
			con.removeConnectionListener(conListener);
		}
		if(pListener != null){
			con.removePacketListener(pListener);
		}
		if(con.isConnected()){
			con.disconnect();
		}
	}

	/**
	 * Only Message packets carrying the app x extension reach pListener; IQ replies are left to
	 * packet collectors such as the one in getSynUserInfo.
	 */
	private void attachListeners(){
		con.addConnectionListener(conListener);
		con.addPacketListener(pListener, new AndFilter(new PacketFilter[]{
			new EMPPacketFilter(),
			new PacketTypeFilter(Message.class)
		}));
	}

	/**
	 * Turns off external general and parameter entities and external DTD loading before reading,
	 * so received text is parsed without fetching anything outside it. A parser that rejects one
	 * of these features surfaces as a DocumentException.
	 */
	private static Document parseXml(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(xml));
	}

	/**
	 * Dispatches by icode. For example, 204 goes to PMessageListener instances, while 203 and 207
	 * both go to state-report listeners. A blank or absent icode, or an unmapped code, is dropped.
	 * Parse failures are only printed.
	 */
	private void notifyListeners(Packet packet) {
		PacketExtension packetExt = packet.getExtension("x", "http://www.drarano.com/app");
		// The extension is present here because EMPPacketFilter admitted the packet.
		String xml = packetExt.toXML();
		try {
			Document doc = parseXml(xml);
			Element ele = doc.getRootElement();
			String icode = ele.elementTextTrim("icode");
			if(icode==null || icode.matches("\\s*")){
				return;
			}
			switch (Integer.parseInt(icode)) {
			case 2010:
				notifyEMessageReceiptListener(packet);
				break;
			case 203:
				notifyStateReportListener(packet);
				break;
			case 207:
				notifyStateReportListener(packet);
				break;
			case 204:
				notifyPMessageListener(packet);
				break;
			case 2050:
				notifyPMessageReceiptListener(packet);
				break;
			case 111:
				notifySynUserInfoListener(packet);
				break;
			default:
				break;
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each notify method below skips non-Message packets and builds a fresh wrapper for each
	 * matching listener, so listeners never share one object.
	 */
	private void notifyStateReportListener(Packet packet){
		if(!(packet instanceof Message)){
			return;
		}
		Message message = (Message)packet;
		for (EMPListener listener : listeners) {
			if (listener instanceof StateReportMessageListener) {
				((StateReportMessageListener)listener).processMessage(new StateReportMessage(message));
			}
		}
	}

	private void notifyPMessageListener(Packet packet){
		if(!(packet instanceof Message)){
			return;
		}
		Message message = (Message)packet;
		for (EMPListener listener : listeners) {
			if (listener instanceof PMessageListener) {
				((PMessageListener)listener).processPMessage(new PMessage(message));
			}
		}
	}

	private void notifyPMessageReceiptListener(Packet packet){
		if(!(packet instanceof Message)){
			return;
		}
		Message message = (Message)packet;
		for (EMPListener listener : listeners) {
			if (listener instanceof PMessageReceiptListener) {
				PMessage pmessage = new PMessage(message);
				((PMessageReceiptListener)listener).processPMessageReceipt(pmessage);
			}
		}
	}

	private void notifyEMessageReceiptListener(Packet packet){
		if(!(packet instanceof Message)){
			return;
		}
		Message message = (Message)packet;
		for (EMPListener listener : listeners) {
			if (listener instanceof EMessageReceiptListener) {
				((EMessageReceiptListener)listener).processEMessageReceipt(new EMessage(message));
			}
		}
	}

	private void notifySynUserInfoListener(Packet packet){
		if(!(packet instanceof Message)){
			return;
		}
		Message message = (Message)packet;
		for (EMPListener listener : listeners) {
			if (listener instanceof SynUserInfoListener) {
				((SynUserInfoListener)listener).processSynUserInfo(new UserInfoMessage(message));
			}
		}
	}


	/**
	 * Null is rejected with NullPointerException, and a listener equal to one already registered
	 * is not added again.
	 */
	public void addListener(EMPListener empListener){
		if(empListener==null){
			throw new NullPointerException("Listener is null.");
		}
		if(!listeners.contains(empListener)){
			listeners.add(empListener);
		}
	}

	public void removeListener(EMPListener empListener){
		listeners.remove(empListener);
	}

	/**
	 * Sends from the authenticated user to the server's service name as a headline with a fixed
	 * body. It does not wait for any reply.
	 */
	public void pushEMessage(EMessage eMessage){
		eMessage.setFrom(con.getUser());
		eMessage.setTo(con.getServiceName());
		eMessage.setType(Message.Type.headline);
		eMessage.setBody("EMessage");
		con.sendPacket(eMessage);
	}

	/**
	 * Sends in list order; an exception from one send stops the rest.
	 */
	public void pushEMessages(List<EMessage> eMessages){
		for (EMessage eMessage : eMessages) {
			pushEMessage(eMessage);
		}
	}

	public void pushPMessage(PMessage pMessage){
		pMessage.setFrom(con.getUser());
		pMessage.setTo(con.getServiceName());
		pMessage.setType(Message.Type.normal);
		pMessage.setBody("PMessage");
		con.sendPacket(pMessage);
	}

	public void pushPMessages(List<PMessage> pMessages){
		for (PMessage pMessage : pMessages) {
			pushPMessage(pMessage);
		}
	}

	/**
	 * Keeps a type that is already set and falls back to normal only when it is null. The sender
	 * and recipient are always overwritten.
	 */
	public void pushMessage(Message message){
		message.setFrom(con.getUser());
		message.setTo(con.getServiceName());
		if(message.getType() != null){
			message.setType(message.getType());
		}else{
			message.setType(Message.Type.normal);
		}
		con.sendPacket(message);
	}

	public void pushMessages(List<Message> messages){
		for (Message message : messages) {
			pushMessage(message);
		}
	}

	public void pushUserInfoMessage(UserInfoMessage userInfoMessage){
		userInfoMessage.setFrom(con.getUser());
		userInfoMessage.setTo(con.getServiceName());
		userInfoMessage.setType(Message.Type.normal);
		userInfoMessage.setBody("UserInfoMessage");
		con.sendPacket(userInfoMessage);
	}

	/**
	 * Blocks the calling thread for up to Smack's packet reply timeout. Returns null for a blank
	 * ecode, a null username, no reply, an error reply, a non-result type, an empty data element,
	 * or any failure while reading the reply.
	 */
	public UserInfoMessage getSynUserInfo(final String ecode, final String username, final String serial) {
		if(ecode==null || ecode.matches("\\s*")){
			return null;
		}
		if(username == null){
			return null;
		}
		IQ iq = new IQ(){
			@Override
			public String getChildElementXML() {
				StringBuilder buf = new StringBuilder();
				buf.append("<x xmlns=\"http://www.drarano.com/app\"><serial>").append(StringUtils.escapeForXML(serial)).append("</serial><ecode>").append(StringUtils.escapeForXML(ecode)).append("</ecode>");
				buf.append("<icode>").append("114").append("</icode>");
				// Gson turns the username into a quoted JSON string, so alice gives the data text
				// {"username":"alice"}; only the quoted value passes through escapeForXML.
				buf.append("<data>").append("{\"username\":"+StringUtils.escapeForXML(JsonUtil.getJsonUtil().getGson().toJson(username))+"}").append("</data>");
				buf.append("<rcode/><rmsg/>");
				buf.append("</x>");
				return buf.toString();
			}
		};
		iq.setTo(con.getServiceName());
		iq.setType(IQ.Type.GET);
		// The collector is created before sending, so a fast reply cannot be missed; it matches
		// only IQ packets with this request's packet ID.
		PacketFilter iqFilter = new AndFilter(new PacketIDFilter(iq.getPacketID()),
				new PacketTypeFilter(IQ.class));
		PacketCollector collector = con.createPacketCollector(iqFilter);
		IQ result;
		try{
			con.sendPacket(iq);
			result = (IQ)collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		}finally{
			// Cancelled right after waiting, or when sending fails, so the collector stops queuing
			// packets whether or not a reply came.
			collector.cancel();
		}
		if(result == null){
			return null;
		}
		XMPPError error = result.getError();
		if(error != null){
			return null;
		}
		if(IQ.Type.RESULT == result.getType()){
			//处理返回结果
			try{
				String xml = result.getChildElementXML();
				// Re-wraps the flat children produced by SynUserInfoProvider, so dom4j sees a
				// single root element.
				xml = "<x xmlns=\"http://www.drarano.com/app\">"+xml+"</x>";
				Document document = parseXml(xml);
				Element ele = document.getRootElement();
				String rcodeStr = ele.elementTextTrim("rcode");
				// A blank rcode counts as 0 and a blank rmsg as empty text. A non-numeric rcode
				// ends up in the catch below and yields null.
				if(rcodeStr == null || rcodeStr.matches("\\s*")){
					rcodeStr = "0";
				}
				Integer rcode = Integer.parseInt(rcodeStr);
				String rmsg = ele.elementTextTrim("rmsg");
				if(rmsg == null || rmsg.matches("\\s*")){
					rmsg = "";
				}
				String data = ele.elementTextTrim("data");
				if(data == null || data.matches("\\s*")){
					return null;
				}
				// data is read as a JSON array of user records; the anonymous TypeToken subclass
				// keeps the generic element type available to Gson.
				List<UserInfoModel> list = JsonUtil.getJsonUtil().getGson().fromJson(data, new TypeToken<List<UserInfoModel>>(){}.getType());
				// The reply keeps the request's serial and ecode, while its packet ID and
				// addresses are taken from the IQ result.
				UserInfoMessage message = new UserInfoMessage(serial, ecode, Integer.valueOf(1140), rcode, rmsg);
				message.setPacketID(result.getPacketID());
				message.setFrom(result.getFrom());
				message.setTo(result.getTo());
				message.setType(Message.Type.normal);
				message.setBody("UserInfoMessage");
				message.addUserInfo(list);
				return message;
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		}else{
			return null;
		}
	}


	/**
	 * Registered for the x element as both an IQ provider and an extension provider, so IQ
	 * children and message extensions are flattened the same way.
	 */
	class SynUserInfoProvider implements IQProvider, PacketExtensionProvider {

		/**
		 * Walks the parser events until the closing x tag and copies each other start tag as name
		 * plus escaped text; attributes are dropped, and nextText requires text-only children. For
		 * example, x containing icode 204 and data a&lt;b gives
		 * <icode>204</icode><data>a&lt;b</data>. Returns null if the document ends before x
		 * closes.
		 */
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			final StringBuilder buf = new StringBuilder();
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if(!"x".equals(name)){
						// nextText leaves the parser on the child's end tag, which the END_TAG
						// case then skips because it is not x.
						String text = parser.nextText();
						buf.append("<").append(name).append(">").append(StringUtils.escapeForXML(text)).append("</").append(name).append(">");
					}
					break;
				case XmlPullParser.END_TAG:
					if("x".equals(parser.getName())){
						// The children without the x wrapper, which getSynUserInfo and parseExtension add back.
						return new IQ(){
							@Override
							public String getChildElementXML() {
								return buf.toString();
							}
						};
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
			return null;
		}

		/**
		 * A received app extension is read the same way, so its toXML keeps the text escaped and
		 * the message classes can parse it again.
		 */
		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			final String xml = "<x xmlns=\"http://www.drarano.com/app\">"+parseIQ(parser).getChildElementXML()+"</x>";
			return new PacketExtension(){
				public String getElementName() {
					return "x";
				}

				public String getNamespace() {
					return "http://www.drarano.com/app";
				}

				public String toXML() {
					return xml;
				}
			};
		}

	}



	/**
	 * Forwards each Smack connection event unchanged, in registration order, to every registered
	 * listener that implements the app's ConnectionListener.
	 */
	private ConnectionListener conListener = new ConnectionListener() {

		public void reconnectionSuccessful() {
			for (EMPListener listener : listeners) {
				if (listener instanceof com.drarano.listener.ConnectionListener) {
					((com.drarano.listener.ConnectionListener)listener).reconnectionSuccessful();
				}
			}
		}

		public void reconnectionFailed(Exception e) {
			for (EMPListener listener : listeners) {
				if (listener instanceof com.drarano.listener.ConnectionListener) {
					((com.drarano.listener.ConnectionListener)listener).reconnectionFailed(e);
				}
			}
		}

		public void reconnectingIn(int seconds) {
			for (EMPListener listener : listeners) {
				if (listener instanceof com.drarano.listener.ConnectionListener) {
					((com.drarano.listener.ConnectionListener)listener).reconnectingIn(seconds);
				}
			}
		}

		public void connectionClosedOnError(Exception e) {
			for (EMPListener listener : listeners) {
				if (listener instanceof com.drarano.listener.ConnectionListener) {
					((com.drarano.listener.ConnectionListener)listener).connectionClosedOnError(e);
				}
			}
		}

		public void connectionClosed() {
			for (EMPListener listener : listeners) {
				if (listener instanceof com.drarano.listener.ConnectionListener) {
					((com.drarano.listener.ConnectionListener)listener).connectionClosed();
				}
			}
		}
	};

	/**
	 * Called by Smack for each packet that passes the filter set in attachListeners(). All dispatch
	 * to EMPListeners happens on that call.
	 */
	private PacketListener pListener = new PacketListener() {

		public void processPacket(Packet packet) {
			notifyListeners(packet);
		}
	};

}
