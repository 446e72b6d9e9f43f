package com.drarano.app.style;

/**
 * p3 style. Style number 3.
 */
public class PMessageStyle3 extends PMessageStyle {
    public PMessageStyle3() {
        setStyle(3);
    }

}
