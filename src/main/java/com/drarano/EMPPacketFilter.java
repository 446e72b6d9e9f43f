/*
 * Admits only packets that carry an x extension in the app namespace; XMPPServer pairs it with a
 * Message-type check before dispatching.
 */
package com.drarano;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

public class EMPPacketFilter implements PacketFilter {

	@Override
	public boolean accept(Packet packet) {
		PacketExtension packetExt = packet.getExtension("x", "http://www.drarano.com/app");
		if(packetExt == null) {
			return false;
		}
		return true;
	}
}
