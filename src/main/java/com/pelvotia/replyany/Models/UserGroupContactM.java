/*
 * Entry for one contact in a group: name, number, image string, and start and end times, all kept
 * as strings. Name, number and image are fixed at construction, while the two times have setters.
 */
package com.pelvotia.replyany.Models;

public class UserGroupContactM {

    String groupContactName;
    String groupContactNumber;
    String userContactImage;
    /**
     * Times are plain strings; nothing here checks their format or that startTime comes before
     * endTime.
     */
    String startTime;
    String endTime;

    /**
     * Leaves all five fields null.
     */
    public UserGroupContactM() {
    }

    public UserGroupContactM(String groupContactName, String groupContactNumber, String userContactImage, String startTime, String endTime) {
        this.groupContactName = groupContactName;
        this.groupContactNumber = groupContactNumber;
        this.userContactImage = userContactImage;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getGroupContactName() {
        return groupContactName;
    }

    public String getGroupContactNumber() {
        return groupContactNumber;
    }

    public String getUserContactImage() {
        return userContactImage;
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
}
