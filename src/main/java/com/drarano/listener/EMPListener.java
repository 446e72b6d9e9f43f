package com.drarano.listener;

/**
 * 消息事件监听器接口<br>
 * MSDK 几乎所有的消息事件监听都是基于本接口实现的
 */
public interface EMPListener {
}
