package com.drarano.app.style;

/**
 * e6 style. Style number 6.
 */
public class EMessageStyle6 extends EMessageStyle {
    public EMessageStyle6() {
        setStyle(6);
    }

}
