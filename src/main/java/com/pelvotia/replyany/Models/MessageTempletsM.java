/*
 * Message template record holding an id, the owning user id, the text and a selection flag; only
 * the flag has a setter, so it is the one value meant to change after construction.
 */
package com.pelvotia.replyany.Models;

public class MessageTempletsM {


    String messageId;
    String userId;
    String message;
    boolean isSelect;

    /**
     * The no-argument constructor leaves every string null and isSelect false.
     */
    public MessageTempletsM() {
    }

    public MessageTempletsM(String messageId,String userId, String message, boolean isSelect) {
        this.messageId = messageId;
        this.userId = userId;
        this.message = message;
        this.isSelect = isSelect;
    }

    public String getId() {
        return messageId;
    }

    public String getUserId() {
        return userId;
    }

    public String getMessage() {
        return message;
    }

    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }

    public boolean getIsSelect() {
        return isSelect;
    }
}
