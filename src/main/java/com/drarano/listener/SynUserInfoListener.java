package com.drarano.listener;

import com.drarano.app.UserInfoMessage;

/**
 * 同步用户信息监听器
 */
public interface SynUserInfoListener extends EMPListener {
    /**
     * 接收到用户信息同步通知
     *
     * @param userInfoMessage 用户信息通知
     */
    void processSynUserInfo(UserInfoMessage userInfoMessage);
}
