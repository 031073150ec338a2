/*
 * Process-wide application object holding state shared between screens and the phone-state
 * receiver: the phone-auth verification id and resend token, several contact selections, group
 * editing state, and the number and type of the last incoming call or SMS. onCreate stores the
 * instance in a static field that getInstance returns, so callers must run after
 * Application.onCreate. Setters store the caller's list reference rather than a copy, and getters
 * return the live list, so a change made through either is seen by every other reader.
 */
package com.pelvotia.replyany.Support;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.google.firebase.auth.PhoneAuthProvider;
import com.pelvotia.replyany.Models.ContactM;
import com.pelvotia.replyany.Models.UserGroupContactM;
import com.pelvotia.replyany.Models.UserMessageContacts;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    /**
     * Null until onCreate runs or setmInstance is called.
     */
    private static MyApplication mInstance;
    boolean isLoginKeyboardVisible = false;
    public PhoneAuthProvider.ForceResendingToken mResendToken;
    public String verificationId;

    /**
     * Lists start empty rather than null, so getters return a usable list before any setter runs;
     * the String fields below stay null until set.
     */
    List<ContactM> selectedGroupContacts=new ArrayList<>();
    List<ContactM> selectSmsContacts=new ArrayList<>();
    List<UserGroupContactM> selectedEditGroupContacts=new ArrayList<>();

    List<UserMessageContacts> editMessageContacts=new ArrayList<>();

    List<UserMessageContacts> generalMessageContacts=new ArrayList<>();

    String generalMessageId;

    String generalMessage;

    String accountChangeMobileNo;

    String incomingCallNumber;

    String incomingType;

    String editedGroupId;
    String editedGroupName;

    List<UserMessageContacts> attachedMessageContacts=new ArrayList<>();
    List<UserGroupContactM> attachedGroupContacts=new ArrayList<>();

    /**
     * Starts true, so an IDLE phone state that arrives before any RINGING is treated as outgoing,
     * and PhoneStateReceiver then does not start CallService for it.
     */
    boolean isOutGoingCall=true;

    /**
     * Secondary dex files are installed before the providers and onCreate run, so their classes
     * are found at startup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install( this );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns this field, so it is null for any code that runs before this point.
        mInstance = this;

    }

    public static MyApplication getInstance() {
        return mInstance;
    }

    /**
     * Replaces the instance that getInstance hands out; passing null makes later getInstance calls
     * return null.
     */
    public void setmInstance(MyApplication sInstance) {
        MyApplication.mInstance = sInstance;
    }


    public boolean getIsLoginKeyboardVisible() {
        return isLoginKeyboardVisible;
    }

    public void setIsLoginKeyboardVisible(boolean isLoginKeyboardVisible) {
        this.isLoginKeyboardVisible = isLoginKeyboardVisible;
    }


    public void setmResendToken(PhoneAuthProvider.ForceResendingToken mResendToken) {
        this.mResendToken = mResendToken;
    }

    public PhoneAuthProvider.ForceResendingToken getmResendToken() {
        return mResendToken;
    }

    public void setVerificationId(String verificationId) {
        this.verificationId = verificationId;
    }

    public String getVerificationId() {
        return verificationId;
    }

    public void setSelectedGroupContacts(List<ContactM> selectedGroupContacts) {
        this.selectedGroupContacts = selectedGroupContacts;
    }

    public List<ContactM> getSelectedGroupContacts() {
        return selectedGroupContacts;
    }


    public List<ContactM> getSelectSmsContacts() {
        return selectSmsContacts;
    }

    public void setSelectSmsContacts(List<ContactM> selectSmsContacts) {
        this.selectSmsContacts = selectSmsContacts;
    }

    public List<UserMessageContacts> getEditMessageContacts() {
        return editMessageContacts;
    }

    public void setEditMessageContacts(List<UserMessageContacts> editMessageContacts) {
        this.editMessageContacts = editMessageContacts;
    }




    public List<UserMessageContacts> getGeneralMessageContacts() {
        return generalMessageContacts;
    }

    public void setGeneralMessageContacts(List<UserMessageContacts> generalMessageContacts) {
        this.generalMessageContacts = generalMessageContacts;
    }

    public String getGeneralMessageId() {
        return generalMessageId;
    }

    public void setGeneralMessageId(String generalMessageId) {
        this.generalMessageId = generalMessageId;
    }

    public String getGeneralMessage() {
        return generalMessage;
    }

    public void setGeneralMessage(String generalMessage) {
        this.generalMessage = generalMessage;
    }

    public List<UserGroupContactM> getSelectedEditGroupContacts() {
        return selectedEditGroupContacts;
    }

    public void setSelectedEditGroupContacts(List<UserGroupContactM> selectedEditGroupContacts) {
        this.selectedEditGroupContacts = selectedEditGroupContacts;
    }

    public String getEditedGroupId() {
        return editedGroupId;
    }

    public void setEditedGroupId(String editedGroupId) {
        this.editedGroupId = editedGroupId;
    }

    public String getEditedGroupName() {
        return editedGroupName;
    }

    public void setEditedGroupName(String editedGroupName) {
        this.editedGroupName = editedGroupName;
    }

    public String getAccountChangeMobileNo() {
        return accountChangeMobileNo;
    }

    public void setAccountChangeMobileNo(String accountChangeMobileNo) {
        this.accountChangeMobileNo = accountChangeMobileNo;
    }

    public String getIncomingCallNumber() {
        return incomingCallNumber;
    }

    /**
     * PhoneStateReceiver writes the caller's number here on IDLE and the sender address on an SMS,
     * each time together with setIncomingType.
     */
    public void setIncomingCallNumber(String incomingCallNumber) {
        this.incomingCallNumber = incomingCallNumber;
    }

    public String getIncomingType() {
        return incomingType;
    }

    /**
     * PhoneStateReceiver sets "CALL" or "SMS" right after storing the number, so the two fields
     * describe the same event.
     */
    public void setIncomingType(String incomingType) {
        this.incomingType = incomingType;
    }

    /**
     * PhoneStateReceiver sets false on RINGING and true on OFFHOOK. An answered incoming call goes
     * RINGING then OFFHOOK, so by IDLE it reads as outgoing; only a call that rings and ends
     * unanswered still reads false.
     */
    public void setIsOutGoingCall(boolean isOutGoingCall)
    {
        this.isOutGoingCall=isOutGoingCall;
    }

    public boolean getIsOutGoingCall()
    {
        return isOutGoingCall;
    }

    public void setAttachedMessageContacts(List<UserMessageContacts> attachedMessageContacts)
    {
        this.attachedMessageContacts=attachedMessageContacts;
    }

    public List<UserMessageContacts> getAttachedMessageContacts()
    {
        return attachedMessageContacts;
    }

    public void setAttachedGroupContacts(List<UserGroupContactM> attachedGroupContacts)
    {
        this.attachedGroupContacts=attachedGroupContacts;
    }

    public List<UserGroupContactM> getAttachedGroupContacts()
    {
        return attachedGroupContacts;
    }
}
