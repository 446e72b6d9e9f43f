package com.drarano.app.style;

/**
 * e7 style. Style number 7.
 */
public class EMessageStyle7 extends EMessageStyle {
    public EMessageStyle7() {
        setStyle(7);
    }

}
