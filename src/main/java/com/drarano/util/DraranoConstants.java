package com.drarano.util;

/**
 * Shared constants; NAMESPACE and ELEMENT_NAME together identify the x element.
 */
public class DraranoConstants {
    /**
     * <x xmlns=""> 的xmlns 属性值
     */
    public static final String NAMESPACE = "http://www.msgvendor.example/app";

    /**
     * <x xmlns=""> 的节点名称
     */
    public static final String ELEMENT_NAME = "x";

    public static final String CLIENT_RESOURCE = "2";
}
