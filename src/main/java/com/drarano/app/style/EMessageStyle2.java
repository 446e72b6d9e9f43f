/*
 * Bean for one EMessage body entry that adds pic to the fields of style 1; MessageWireTest sends
 * it through XML and JSON and expects both pic and the style number back.
 */
package com.drarano.app.style;

/**
 * e2 picture style: title, content, picture and a link. Style number 2.
 */
public class EMessageStyle2 extends EMessageStyle {
    private String title;
    private String content;
    private String pic;
    private String url;

    public EMessageStyle2() {
        // Fixing the number here is what ties this class to 2 on the wire.
        setStyle(2);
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

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
