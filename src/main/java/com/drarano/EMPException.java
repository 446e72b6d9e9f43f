/*
 * Checked exception thrown by XMPPServer, either wrapping a Smack XMPPException or carrying its
 * own message.
 */
package com.drarano;

import org.jivesoftware.smack.XMPPException;

public class EMPException extends XMPPException{

	private static final long serialVersionUID = -2675505235917894549L;

	public EMPException() {
		super();
	}

	public EMPException(String message) {
		super(message);
	}

	public EMPException(XMPPException xmppe) {
		super(xmppe);
	}
}
