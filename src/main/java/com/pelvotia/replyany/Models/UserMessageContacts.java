/*
 * Describes one contact inside a HomeMessageM, with its time window and whether the reply applies
 * to calls or to SMS. getPhoneContacts builds each one with both flags false and NO_TIME as start
 * and end. The setters change only the window and the flags, never the name or the number.
 * Firebase turns getIsForCall and getIsForSms into the keys "isForCall" and "isForSms", matching
 * the fields, so the flags survive a save and a reload.
 */
package com.pelvotia.replyany.Models;

public class UserMessageContacts {

    String contactName;
    String contactNumber;
    String contactImage;
    String startTime;
    String endTime;
    boolean isForCall;
    boolean isForSms;

    public UserMessageContacts() {
    }

    public UserMessageContacts(String contactName, String contactNumber, String contactImage, String startTime, String endTime, boolean isForCall, boolean isForSms) {
        this.contactName = contactName;
        this.contactNumber = contactNumber;
        this.contactImage = contactImage;
        this.startTime = startTime;
        this.endTime = endTime;
        this.isForCall = isForCall;
        this.isForSms = isForSms;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getContactImage() {
        return contactImage;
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

    public boolean getIsForCall() {
        return isForCall;
    }

    public void setIsForCall(boolean isForCall) {
        this.isForCall = isForCall;
    }

    public boolean getIsForSms() {
        return isForSms;
    }

    public void setIsForSms(boolean isForSms) {
        this.isForSms = isForSms;
    }
}
