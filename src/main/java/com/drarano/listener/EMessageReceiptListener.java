package com.drarano.listener;

import com.drarano.app.EMessage;

/**
 * 消息发送回执处理
 */
public interface EMessageReceiptListener extends EMPListener {
    /**
     * 该接口用于处理来自消息接受方的消息发送回执
     *
     * @param emessage 回执消息
     */
    void processEMessageReceipt(EMessage emessage);
}
