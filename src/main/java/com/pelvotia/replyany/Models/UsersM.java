package com.pelvotia.replyany.Models;

/**
 * Describes the record at users/<userId>. AccountOTPActivity matches it on userMobile for a
 * sign-in or on userId for a number change. registerUser writes the trial dates as dd-MM-yyyy text
 * and leaves both premium dates null. Because there are no setters, changing a number means
 * building a new object with every field copied. getIsPremiumUser maps to the key "isPremiumUser",
 * matching the field, so the flag reads back.
 */
public class UsersM {

    String userId;
    String userMobile;
    String premiumStartDate;
    String premiumEndDate;
    String tryalStartDate;
    String tryalEndDate;
    boolean isPremiumUser;

    public UsersM() {
    }

    public UsersM(String userId, String userMobile, String premiumStartDate, String premiumEndDate, String tryalStartDate, String tryalEndDate, boolean isPremiumUser) {
        this.userId = userId;
        this.userMobile = userMobile;
        this.premiumStartDate = premiumStartDate;
        this.premiumEndDate = premiumEndDate;
        this.tryalStartDate = tryalStartDate;
        this.tryalEndDate = tryalEndDate;
        this.isPremiumUser = isPremiumUser;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserMobile() {
        return userMobile;
    }

    public String getPremiumStartDate() {
        return premiumStartDate;
    }

    public String getPremiumEndDate() {
        return premiumEndDate;
    }

    public String getTryalStartDate() {
        return tryalStartDate;
    }

    public String getTryalEndDate() {
        return tryalEndDate;
    }

    public boolean getIsPremiumUser() {
        return isPremiumUser;
    }
}
