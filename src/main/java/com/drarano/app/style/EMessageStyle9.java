package com.drarano.app.style;

/**
 * e9 style. Style number 9.
 */
public class EMessageStyle9 extends EMessageStyle {
    public EMessageStyle9() {
        setStyle(9);
    }

}
