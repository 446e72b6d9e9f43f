package com.drarano.app.style;

/**
 * e10 style. Style number 10.
 */
public class EMessageStyle10 extends EMessageStyle {
    public EMessageStyle10() {
        setStyle(10);
    }

}
