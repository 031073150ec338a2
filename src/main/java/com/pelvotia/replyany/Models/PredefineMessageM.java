package com.pelvotia.replyany.Models;

public class PredefineMessageM {

    String messageId;
    String message;

    /**
     * Only read from the database, which fills the fields.
     */
    public PredefineMessageM() {
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessage() {
        return message;
    }
}
