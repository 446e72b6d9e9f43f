package com.drarano.listener;

import com.drarano.app.PMessage;

/**
 * 接收平台推送的通知消息
 */
public interface PMessageListener extends EMPListener {
    /**
     * 接收到平台推送的通知消息
     */
    void processPMessage(PMessage pmessage);

}
