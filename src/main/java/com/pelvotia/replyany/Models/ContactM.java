/*
 * Holds one phone contact on the device along with its selection state and a time window. The name
 * and image are fixed at construction. The number, the selection flag and both times can be
 * changed later through setters. The Bitmap travels with the object so that a picker can draw it
 * without decoding the image URI again. Nothing here checks that the times are well formed or
 * ordered; they are stored as given.
 */
package com.pelvotia.replyany.Models;

import android.graphics.Bitmap;

public class ContactM {

    String name;
    String contactNum;
    String userImage;
    boolean isSelected;
    String startTime;
    String endTime;
    Bitmap imageBitmap;

    /**
     * Kept in memory only (the pickers and MyApplication); never written to the database, so the
     * Bitmap is never serialized.
     */
    public ContactM(String name, String contactNum, String userImage, boolean isSelected, String startTime, String endTime, Bitmap imageBitmap) {
        this.name = name;
        this.contactNum = contactNum;
        this.userImage = userImage;
        this.isSelected = isSelected;
        this.startTime = startTime;
        this.endTime = endTime;
        this.imageBitmap = imageBitmap;
    }

    public String getName() {
        return name;
    }

    public String getContactNum() {
        return contactNum;
    }

    public void setContactNum(String contactNum) {
        this.contactNum = contactNum;
    }

    public String getUserImage() {
        return userImage;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }
}
