package com.drarano.app.style;

/**
 * 定义消息样式和消息扩展内容接口
 * 不同的样式中包括各样式特有的扩展内容
 */
public interface MessageStyle {
}
