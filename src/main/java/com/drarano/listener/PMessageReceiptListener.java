package com.drarano.listener;

import com.drarano.app.PMessage;

/**
 * 接收平台消息发送回执
 */
public interface PMessageReceiptListener extends EMPListener {
    /**
     * 接收到平台消息发送回执
     *
     * @param pmessage 回执消息
     */
    void processPMessageReceipt(PMessage pmessage);

}
