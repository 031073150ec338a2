/*
 * Wraps a single message string; the no-argument constructor leaves it null and the class defines
 * no setter.
 */
package com.pelvotia.replyany.Models;

public class PromotionMessageM {


    String message;

    public PromotionMessageM() {
    }

    public PromotionMessageM(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
