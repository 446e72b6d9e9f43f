/*
 * Exercises the XMPP client by hand. main starts a ClientThread, which initializes an XMPPServer
 * against the emp.host host, logs in, prints a fetched UserInfoMessage and then registers a
 * ConnectionListener that prints each connection event. MyTask is a TimerTask that builds a fresh
 * EMessage on each run and pushes it through the XMPPServer it holds. pushPMessage sends a
 * PMessage on its own connection and waits for a Message reply with the same packet ID, while
 * pushEMessage only builds an EMessage and prints its XML.
 */
package com.drarano;

import com.drarano.app.EMessage;
import com.drarano.app.EMessageModel;
import com.drarano.app.PMessage;
import com.drarano.app.PMessageModel;
import com.drarano.app.UserInfoMessage;
import com.drarano.app.style.EMessageStyle;
import com.drarano.app.style.EMessageStyle1;
import com.drarano.app.style.EMessageStyle2;
import com.drarano.app.style.PMessageStyle;
import com.drarano.app.style.PMessageStyle1;
import com.drarano.listener.ConnectionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

public class XMPPTest {
	
	public static void main(String args[]) {
		XMPPTest test = new XMPPTest();
		// ClientThread is an inner, non-static class, so it must be created through an enclosing
		// XMPPTest instance; start runs its body on a new thread and main returns at once.
		test.new ClientThread().start();
	}
	
	class ClientThread extends Thread{
		public void run() {
			
			XMPPServer server = new XMPPServer();
			try {
				// Uses a fixed address when the emp.host system property is unset; 5222 is the
				// standard XMPP client port.
				server.init(System.getProperty("emp.host", "192.168.2.118"), 5222, true);
				server.login("SZ10001", "SZ10001", "SZ10001");
				System.out.println("登录成功");
				UserInfoMessage msg =server.getSynUserInfo("SZ10001", "13000000002", "aaaaa");
				System.out.println(msg.toXML());

				// The listener is registered only after init, login and the user-info call
				// succeed; if any of them throws, the catch below prints the trace and the thread
				// ends with no listener attached.
				server.addListener(new ConnectionListener() {
					@Override
					public void reconnectionSuccessful() {
						System.out.println("重连成功");
					}
					@Override
					public void reconnectionFailed(Exception e) {
						System.out.println("重连失败");
					}
					@Override
					public void reconnectingIn(int seconds) {
						System.out.println("N秒后重连");
					}
					@Override
					public void connectionClosedOnError(Exception e) {
						System.out.println("错误，关闭连接");
					}
					@Override
					public void connectionClosed() {
						System.out.println("关闭连接");
					}
				});
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each run sends a new EMessage from SZ10001 to itself through the XMPPServer given to the
	 * constructor or setServer, so that server has to be set before the task runs.
	 */
	class MyTask extends TimerTask {
		private XMPPServer server;

		public MyTask(XMPPServer server) {
			this.server = server;
		}

		@Override
		public void run() {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String s = sdf.format(new Date());
			Random random = new Random();
			StringBuffer sb = new StringBuffer();
			// nextInt(10) yields 0 to 9 and each digit is appended on its own, so leading zeros
			// survive: drawing 3, 0, 7, 1, 9 gives the serial suffix _SZ10001_30719, always five
			// digits long.
			for (int i = 0; i < 5; i++) {
				int ran = random.nextInt(10);
				sb.append(ran);
			}
			String corp_code = "SZ10001";
			EMessage eMessage = new EMessage(s + "_" + corp_code + "_" + sb.toString(), corp_code, 201);
			EMessageModel eModel = new EMessageModel();
			eModel.setFrom("SZ10001");
			eModel.setTo("SZ10001");
			eModel.setEmtype(2);
			eModel.setStype(1);
			eModel.setTtype(1);
			// Validity is now plus 30 days in epoch milliseconds; 30 * 24 * 60 * 60 * 1000 is
			// 2,592,000,000, above Integer.MAX_VALUE, so the 30L literal keeps the product in long
			// arithmetic.
			eModel.setValidity(new Date().getTime() + 30L * 24 * 60 * 60 * 1000);
			eModel.setStatus(11);
			// 加入body
			List<EMessageStyle> body = new ArrayList<EMessageStyle>();
			EMessageStyle1 style1 = new EMessageStyle1();
			style1.setContent("hello world!");
			style1.setUrl("http://www.baidu.com");
			style1.setTitle("样式1");

			EMessageStyle2 style2 = new EMessageStyle2();
			style2.setContent("hello test user");
			style2.setPic("http://www.sina.com");
			style2.setTitle("标题");
			style2.setUrl("http://www.vendor.example/app");

			body.add(style1);
			body.add(style2);
			eModel.setBody(body);
			eMessage.addEModel(eModel);
			server.pushEMessage(eMessage);
		}

		public XMPPServer getServer() {
			return server;
		}

		public void setServer(XMPPServer server) {
			this.server = server;
		}

	}
	
	/**
	 * Builds a PMessage, logs in on a new connection, sends the message, waits for a reply
	 * carrying the same packet ID and logs out.
	 */
	public void pushPMessage(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String s = sdf.format(new Date());
		// Unlike MyTask, the serial suffix is fixed, so two calls within the same second build the
		// same serial.
		PMessage pMessage = new PMessage(s + "_sz10001_07280", "SZ10001", 204);
		PMessageModel pModel = new PMessageModel();
		pModel.setFrom("testuser");
		pModel.setFname("测试用户");
		pModel.setTo("SZ10001");
		pModel.setTname("网关");
		pModel.setMsg_src(11);
		List<PMessageStyle> body = new ArrayList<PMessageStyle>();
		PMessageStyle1 style = new PMessageStyle1();
		style.setContent("有什么能帮助您吗");
		body.add(style);
		
		pModel.setBody(body);
		
		pMessage.addPModel(pModel);
		System.out.println("封装PMessage : "+pMessage.toXML());
		XMPPServer server = new XMPPServer();
		try {
			server.init(System.getProperty("emp.host", "192.168.2.118"), 5222, true);
			server.login("SZ10001", "13000000001", "PASSWORD");
			server.addListener(new ConnectionListener() {
				
				@Override
				public void reconnectionSuccessful() {
					System.out.println("重连成功");
				}
				
				@Override
				public void reconnectionFailed(Exception e) {
					System.out.println("重连失败");
				}
				
				@Override
				public void reconnectingIn(int seconds) {
					System.out.println("N秒后重连");
				}
				
				@Override
				public void connectionClosedOnError(Exception e) {
					System.out.println("错误，关闭连接");
				}
				
				@Override
				public void connectionClosed() {
					System.out.println("关闭连接");
				}
			});
			
			// The filter and collector exist before the message is sent, so a reply arriving right
			// after pushPMessage is still captured; only Message packets whose packet ID equals
			// the outgoing one match.
			PacketFilter filter = new AndFilter(new PacketIDFilter(pMessage.getPacketID()), new PacketTypeFilter(Message.class));
			PacketCollector collector = server.getConnection().createPacketCollector(filter);
			server.pushPMessage(pMessage);
			// nextResult blocks up to Smack's configured packet reply timeout and returns null
			// when nothing matched, which leads to the null branch below.
			Message result = (Message) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			// Cancelling detaches the collector so the connection stops queueing packets into it
			// after this single reply.
			collector.cancel();
			if(result == null){
				System.out.println("返回为空");
			}else{
				System.out.println("result : "+result.toXML());
			}
		} catch (EMPException e) {
			e.printStackTrace();
		} finally {
			if(server.getConnection() != null){
				server.logout();
			}
		}
	}
	
	/**
	 * Builds the same kind of EMessage as MyTask, for SZ10000 with a fixed serial suffix, and only
	 * prints it; nothing is connected or sent.
	 */
	public void pushEMessage(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String s = sdf.format(new Date());
		EMessage eMessage = new EMessage(s + "_sz10000_95270", "SZ10000", 201);
		EMessageModel eModel = new EMessageModel();
		eModel.setFrom("企业管理员");
		eModel.setTo("SZ10000");
		eModel.setEmtype(1);
		eModel.setStype(1);
		eModel.setTtype(1);
		eModel.setValidity(new Date().getTime()+30L*24*60*60*1000);
		eModel.setStatus(11);
		// 加入body
		List<EMessageStyle> body = new ArrayList<EMessageStyle>();
		EMessageStyle1 style1 = new EMessageStyle1();
		style1.setContent("hello world!");
		style1.setUrl("http://www.baidu.com");
		style1.setTitle("样式1");

		EMessageStyle2 style2 = new EMessageStyle2();
		style2.setContent("hello test user");
		style2.setPic("http://www.sina.com");
		style2.setTitle("标题");
		style2.setUrl("http://www.vendor.example/app");

		body.add(style1);
		body.add(style2);
		eModel.setBody(body);
		eMessage.addEModel(eModel);
		System.out.println("封装EMessage : "+eMessage.toXML());
	}

}
