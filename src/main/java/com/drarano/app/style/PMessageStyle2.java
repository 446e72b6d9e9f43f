/*
 * Picture notification style: the constructor fixes the style number at 2, and pic holds a picture
 * string.
 */
package com.drarano.app.style;

/**
 * p2 图片样式  样式编号为 2 的通知信息中使用该接口
 */
public class PMessageStyle2 extends PMessageStyle {
    private String pic;

    public PMessageStyle2() {
        setStyle(2);
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

}
