package com.drarano.app.style;

/**
 * Base of the EMessage styles; style holds the number the adapter maps back to the subclass.
 */
public class EMessageStyle implements MessageStyle {
    private Integer style;

    public Integer getStyle() {
        return style;
    }

    public void setStyle(Integer style) {
        this.style = style;
    }

}
