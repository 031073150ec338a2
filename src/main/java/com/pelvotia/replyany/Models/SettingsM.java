/*
 * Named on/off setting keyed by an id; every field has both a getter and a setter, so an instance
 * can be built empty and filled in later.
 */
package com.pelvotia.replyany.Models;

public class SettingsM {

    String settingId;
    String settingName;
    boolean settingValue;

    /**
     * Leaves settingId and settingName null and settingValue false until the setters run.
     */
    public SettingsM()
    {

    }

    public SettingsM(String settingId,String settingName,boolean settingValue)
    {
        this.settingId=settingId;
        this.settingName=settingName;
        this.settingValue=settingValue;
    }

    public String getSettingId() {
        return settingId;
    }

    public String getSettingName() {
        return settingName;
    }

    public void setSettingId(String settingId) {
        this.settingId = settingId;
    }

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public boolean getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(boolean settingValue) {
        this.settingValue = settingValue;
    }
}
