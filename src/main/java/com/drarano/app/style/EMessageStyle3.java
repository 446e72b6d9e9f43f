package com.drarano.app.style;

/**
 * e3 style. Style number 3.
 */
public class EMessageStyle3 extends EMessageStyle {
    public EMessageStyle3() {
        setStyle(3);
    }

}
