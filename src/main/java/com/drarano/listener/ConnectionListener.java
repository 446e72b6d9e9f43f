package com.drarano.listener;

/**
 * 消息通信监听器
 */
public interface ConnectionListener extends EMPListener {
    /**
     * 连接正常关闭
     */
    void connectionClosed();

    /**
     * 连接非正常断开导致的连接关闭
     *
     * @param e 导致连接断开的异常
     */
    void connectionClosedOnError(Exception e);

    /**
     * 即将在指定秒数后进行断线重连
     *
     * @param seconds 重连时间
     */
    void reconnectingIn(int seconds);

    /**
     * 断线重连成功
     */
    void reconnectionSuccessful();

    /**
     * 导致断线重连失败
     *
     * @param e 导致重连失败的异常
     */
    void reconnectionFailed(Exception e);
}
