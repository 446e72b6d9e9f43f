/*
 * Bean for one EMessage body entry; the adapter registered in JsonUtil writes every value as a
 * string and an unset one as an empty string.
 */
package com.drarano.app.style;

/**
 * e1 text style: title, content and a link. Style number 1.
 */
public class EMessageStyle1 extends EMessageStyle {
    private String title;
    private String content;
    private String url;

    public EMessageStyle1() {
        // Set in the constructor so each instance carries the number the adapter uses to pick this
        // class when reading.
        setStyle(1);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
