package com.pelvotia.replyany.Models;

/**
 * Describes one message text a user saved, with its id and owner. The no-argument constructor lets
 * Firebase fill it when reading.
 */
public class UserMessageTempletes {

    String messageId;
    String message;
    String userId;

    public UserMessageTempletes() {
    }

    public UserMessageTempletes(String messageId, String message, String userId) {
        this.messageId = messageId;
        this.message = message;
        this.userId = userId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessage() {
        return message;
    }

    public String getUserId() {
        return userId;
    }
}
