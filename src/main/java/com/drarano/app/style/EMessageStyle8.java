package com.drarano.app.style;

/**
 * e8 style. Style number 8.
 */
public class EMessageStyle8 extends EMessageStyle {
    public EMessageStyle8() {
        setStyle(8);
    }

}
