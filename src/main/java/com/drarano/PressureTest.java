/*
 * Runs a load-test client. One thread connects with reconnection allowed and registers listeners
 * that print connection events, EMessage receipts and synced users. It then logs in, and a timer
 * pushes a freshly built EMessage every second. After that the thread spins forever so the process
 * keeps receiving pushed packets. An exception from init or login is printed and ends the thread
 * before the timer is started.
 */
package com.drarano;

import com.drarano.app.EMessage;
import com.drarano.app.EMessageModel;
import com.drarano.app.UserInfoMessage;
import com.drarano.app.style.EMessageStyle;
import com.drarano.app.style.EMessageStyle1;
import com.drarano.listener.ConnectionListener;
import com.drarano.listener.EMessageReceiptListener;
import com.drarano.listener.SynUserInfoListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PressureTest {

	public static void main(String[] args){
		PressureTest pt = new PressureTest();
		// ClientThread is an inner class, so it has to be created through a PressureTest instance.
		ClientThread ct = pt.new ClientThread();
		ct.start();
	}

	class ClientThread extends Thread{
		public void run(){
			XMPPServer server = new XMPPServer();
			try{
				// The host comes from the emp.host system property, with a built-in default; 5222
				// is the standard XMPP client port.
				server.init(System.getProperty("emp.host", "192.168.2.118"), 5222, true);
				server.addListener(new ConnectionListener() {

					public void reconnectionSuccessful() {
						System.out.println("----------------重连成功----------------");
					}

					public void reconnectionFailed(Exception e) {
						System.out.println("---------------重连失败----------------");
						e.printStackTrace();
					}

					public void reconnectingIn(int seconds) {
						System.out.println("---------------在"+seconds+"秒后重连---------------");
					}

					public void connectionClosedOnError(Exception e) {
						System.out.println("---------------错误，关闭连接----------------------");
						e.printStackTrace();
					}

					public void connectionClosed() {
						System.out.println("----------------关闭连接----------------------");
					}
				});
				server.addListener(new EMessageReceiptListener(){
					@Override
					public void processEMessageReceipt(EMessage emessage) {
						System.out.println("收到的EMessage回执   :    "+emessage.toXML());
					}
				});

				server.addListener(new SynUserInfoListener(){
					@Override
					public void processSynUserInfo(UserInfoMessage userInfoMessage) {
						// syncedUserCount is the static counter declared below, shared by every
						// instance and callback.
						syncedUserCount ++;
						System.out.println("收到的同步用户        "+userInfoMessage.getuserInfo().get(0).getUname());
						System.out.println("用户总计"+"    i   "+syncedUserCount);
					}
				});
				// XMPPServer.login joins the first two arguments with a dollar sign, so the
				// account used is demo00001$demo00001.
				server.login("demo00001", "demo00001", "PASSWORD");
				// The first push happens immediately and then every 1000 ms on the Timer's own
				// thread, independent of the loop below.
				new Timer().schedule(new MyTask(server), 0, 1000);
				// keep the client running to receive pushed messages
				while(true){

				}
			}catch(Exception e){
				System.out.println("-------------------初始化，登录发生错误----------------------");
				e.printStackTrace();
			}
		}
	}
	/**
	 * Counts user-info sync callbacks over the whole run; the code only increments and prints it.
	 */
	public static int syncedUserCount = 0;
	class MyTask extends TimerTask {
		private XMPPServer server;
		public MyTask(XMPPServer server){
			this.server = server;
		}

		public XMPPServer getServer() {
			return server;
		}

		public void setServer(XMPPServer server) {
			this.server = server;
		}

		@Override
		public void run() {
			EMessage eMessage = getEMessage();
			server.pushEMessage(eMessage);
		}

		/**
		 * Builds one test message. Its ID joins three parts with underscores: a 14-digit
		 * yyyyMMddHHmmss stamp, the corp code and five random digits, as in stamp_DEMO00001_07351.
		 * Leading zeros are kept because each digit is appended separately, so two messages built
		 * in the same second differ only in the random part.
		 */
		public EMessage getEMessage(){
			String corp_code = "DEMO00001";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String s = sdf.format(new Date());
			Random random = new Random();
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<5; i++){
				int ran = random.nextInt(10) ;
				sb.append(ran);
			}
			EMessage eMessage = new EMessage(s+"_"+corp_code+"_"+sb.toString(), corp_code, 201);
			EMessageModel eModel = new EMessageModel();
			eModel.setFrom(corp_code);
			eModel.setTo(corp_code);
			eModel.setEmtype(2);
			eModel.setStype(1);
			eModel.setTtype(1);
			// The expiry is now plus 30 days in milliseconds: 30*24*60*1000*60 = 2,592,000,000.
			// The L suffix keeps the product long, which is needed because that value exceeds the
			// int range.
			eModel.setValidity((new Date()).getTime()+30L*24*60*1000*60);
			eModel.setStatus(11);
			List<EMessageStyle> list = new ArrayList<EMessageStyle>();
			EMessageStyle1 e1 = new EMessageStyle1();
			e1.setContent("hello world!");
			e1.setUrl("http://www.baidu.com");
			e1.setTitle("样式1");
			list.add(e1);
			eModel.setBody(list);
			eMessage.addEModel(eModel);
			return eMessage;
		}

	}

}
