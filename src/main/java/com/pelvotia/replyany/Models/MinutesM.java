/*
 * Immutable pair of strings, minutes and min, set once by the constructor and read back through
 * getters.
 */
package com.pelvotia.replyany.Models;

public class MinutesM {

    String minutes;
    String min;

    public MinutesM(String minutes,String min)
    {
        this.minutes=minutes;
        this.min=min;
    }

    public String getMinutes() {
        return minutes;
    }

    public String getMin() {
        return min;
    }
}
