package com.pelvotia.replyany.Models;

public class FaqListM {

    String question;
    String answer;

    /**
     * Only read from the database, which fills the fields.
     */
    public FaqListM() {
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
