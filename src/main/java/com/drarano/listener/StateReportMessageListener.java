package com.drarano.listener;

import com.drarano.app.StateReportMessage;

/**
 * 状态报告事件监听
 */
public interface StateReportMessageListener extends EMPListener {
    /**
     * 接收到平台推送的状态报告
     *
     * @param srmsg 状态报告消息
     */
    void processMessage(StateReportMessage srmsg);
}
