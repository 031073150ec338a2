/*
 * Describes one record of a reply sent to a contact: which message, which user, which contact,
 * when, and what kind. The no-argument constructor lets Firebase's getValue build the object and
 * fill the fields by name, so field names and getter names must stay in step with the stored keys.
 * Every field is a string, so the date is saved in whatever text form the caller formats it, and
 * nothing here parses or orders it.
 */
package com.pelvotia.replyany.Models;

public class HistoryM {

    String historyId;
    String messageId;
    String userId;
    String contactNumber;
    String contactImage;
    String userName;
    String message;
    String date;
    String historyType;
    String templateMessage;

    public HistoryM() {
    }

    /**
     * message is the text actually sent (with the promotion text), templateMessage the bare
     * message text it came from. Every field has a getter so that all of them are stored.
     */
    public HistoryM(String historyId, String messageId, String userId, String contactNumber, String contactImage, String userName, String message, String date, String historyType, String templateMessage) {
        this.historyId = historyId;
        this.messageId = messageId;
        this.userId = userId;
        this.contactNumber = contactNumber;
        this.contactImage = contactImage;
        this.userName = userName;
        this.message = message;
        this.date = date;
        this.historyType = historyType;
        this.templateMessage = templateMessage;
    }

    public String getHistoryId() {
        return historyId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getUserId() {
        return userId;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getContactImage() {
        return contactImage;
    }

    public String getUserName() {
        return userName;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public String getHistoryType() {
        return historyType;
    }

    public String getTemplateMessage() {
        return templateMessage;
    }
}
