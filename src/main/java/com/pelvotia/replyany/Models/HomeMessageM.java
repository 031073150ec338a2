/*
 * Describes one reply message of a user, stored under messages/<userId>/<messageId>. registerUser
 * creates a "GENERAL" message switched on, listing all phone contacts. Firebase maps getIsOn to
 * the key "isOn", which matches the field, so the flag reads back into the object after a save.
 */
package com.pelvotia.replyany.Models;

import java.util.List;

public class HomeMessageM {

    String userId;
    String messageId;
    String message;
    String messageType;
    boolean isOn;
    List<UserMessageContacts> userMessageContacts;

    public HomeMessageM() {
    }

    public HomeMessageM(String userId, String messageId, String message, String messageType, boolean isOn, List<UserMessageContacts> userMessageContacts) {
        this.userId = userId;
        this.messageId = messageId;
        this.message = message;
        this.messageType = messageType;
        this.isOn = isOn;
        this.userMessageContacts = userMessageContacts;
    }

    public String getUserId() {
        return userId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageType() {
        return messageType;
    }

    public boolean getIsOn() {
        return isOn;
    }

    public List<UserMessageContacts> getUserMessageContacts() {
        return userMessageContacts;
    }
}
