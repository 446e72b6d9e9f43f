package com.drarano.app.style;

/**
 * e5 style. Style number 5.
 */
public class EMessageStyle5 extends EMessageStyle {
    public EMessageStyle5() {
        setStyle(5);
    }

}
