package com.drarano.app.style;

/**
 * p4 style. Style number 4.
 */
public class PMessageStyle4 extends PMessageStyle {
    public PMessageStyle4() {
        setStyle(4);
    }

}
