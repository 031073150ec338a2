/*
 * Immutable holder that pairs two image ints with a display name; the constructor sets all three
 * and only getters follow.
 */
package com.pelvotia.replyany.Models;

public class GoPremiumM {

    int circleImage;
    int iconImage;
    String name;

    public GoPremiumM(int circleImage, int iconImage,String name) {
        this.circleImage=circleImage;
        this.iconImage=iconImage;
        this.name = name;
    }

    public int getCircleImage() {
        return circleImage;
    }

    public int getIconImage() {
        return iconImage;
    }

    public String getName() {
        return name;
    }
}
