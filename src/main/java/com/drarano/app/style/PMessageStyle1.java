/*
 * Bean for one PMessage body entry; the constructor fixes style 1, which the JSON adapter maps
 * back to this class.
 */
package com.drarano.app.style;

/**
 * p1 text style. Style number 1.
 */
public class PMessageStyle1 extends PMessageStyle {
    private String content;

    public PMessageStyle1() {
        setStyle(1);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
