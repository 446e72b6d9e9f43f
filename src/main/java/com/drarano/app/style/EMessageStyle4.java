package com.drarano.app.style;

/**
 * e4 style. Style number 4.
 */
public class EMessageStyle4 extends EMessageStyle {
    public EMessageStyle4() {
        setStyle(4);
    }

}
