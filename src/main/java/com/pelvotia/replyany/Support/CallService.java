/*
 * Automatic SMS replies are produced as a chain of steps. onStartCommand decides at once whether
 * the pending caller held by MyApplication is a saved contact and keeps the answer in a field. It
 * then starts a one-shot read of promotion_message, whose callback starts a one-shot read of the
 * user's messages node, where the reply pass runs. Each reply is scheduled through handleStart,
 * which calls sendSMS five seconds later, while the pass writes a history record at once and, for
 * saved contacts, calls updateContactTime to stamp the cooldown window on the entry. The pass ends
 * by resetting the pending caller in MyApplication.
 */
package com.pelvotia.replyany.Support;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.telephony.SmsManager;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvotia.replyany.Models.ContactsDatabaseM;
import com.pelvotia.replyany.Models.HistoryM;
import com.pelvotia.replyany.Models.HomeMessageM;
import com.pelvotia.replyany.Models.PromotionMessageM;
import com.pelvotia.replyany.Models.UserMessageContacts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background service that answers the pending incoming call or SMS with an SMS. Each start reads
 * the caller's number and type from MyApplication and checks the number against the saved
 * CONTACT_LIST. It then reads the user's promotion and message entries in Firebase once. Saved
 * callers get the text of matching entries, subject to the settings switches and a per-contact
 * cooldown. Other callers get the GENERAL text. Every reply has the promotional text appended
 * after blank lines and is logged under history.
 */
public class CallService extends Service {

    /**
     * These are fields rather than locals because the Firebase callbacks that set and read
     * promotionMessage and generalMessage run after onStartCommand has returned. generalMessageId
     * is refilled from GENERAL_MESSAGE_ID on every start.
     */
    String generalMessageId, promotionMessage, generalMessage;
    /**
     * These are rebuilt from USER_ID on every start as well as in onCreate, so a user id saved
     * after the service was created is used from the next call or SMS. messageDatabase is read by
     * the reply pass and historyDatabase receives one record per reply.
     */
    DatabaseReference promotionMessageDatabase, contactsDatabase, messageDatabase, historyDatabase;
    /**
     * Filled from the messages snapshot inside the reply pass and cleared first, so entries from
     * an earlier start never mix with the current ones.
     */
    List<HomeMessageM> userMessageMS;
    /**
     * Holds the promotion children of the latest read only, because the promotion callback clears
     * it before adding.
     */
    List<PromotionMessageM> promotionMessageMS;
    /**
     * Cleared on each start in onStartCommand; the caller lookup itself works on the CONTACT_LIST
     * JSON from preferences, not on this list.
     */
    List<ContactsDatabaseM> contactsDatabaseMS;
    /**
     * Set by the scan in onStartCommand and read later inside the messages callback, where it
     * decides between the saved-contact replies and the GENERAL reply for unknown callers. Because
     * it is a field, the callback sees whatever the most recent scan left in it.
     */
    boolean isContactContains = false;
    /**
     * Custom broadcast actions: sendSMS builds both its IntentFilters and its PendingIntents from
     * these two strings, which is how its receivers are tied to the per-part send and delivery
     * results.
     */
    private static final String SMS_SEND_ACTION = "CTS_SMS_SEND_ACTION";
    private static final String SMS_DELIVERY_ACTION = "CTS_SMS_DELIVERY_ACTION";
    String SENT = "SMS_SENT";
    String DELIVERED = "SMS_DELIVERED";
    /**
     * Replaced with a new instance on every handleStart call, so no connectivity state carries
     * over between replies.
     */
    private ConnectionDetecter connectionDetecter;
    /**
     * The true initial value is overwritten from IS_VERIFICATION_COMPLETE, whose default is false,
     * in onCreate and again on every start. The messages callback makes no reply unless it is
     * true.
     */
    boolean isVerificationComplete = true;


    /**
     * Prepares the database references and creates the three lists before the first
     * onStartCommand. The references are rebuilt on each start anyway, so the lasting effect here
     * is the lists, which later code only clears and refills.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // REPLY_ANY_DATA in private mode is the preferences file this service uses for the user
        // id, verification flag, settings switches, contact list and cooldown values.
        SharedPreferences sharedPreferences = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID", "");
        isVerificationComplete = sharedPreferences.getBoolean("IS_VERIFICATION_COMPLETE", false);
        // promotion_message is read from the root for all users, while messages, history and
        // user_phonebook_contacts are each keyed by the user id under their own root.
        promotionMessageDatabase = FirebaseDatabase.getInstance().getReference("promotion_message");
        messageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(userId);
        historyDatabase = FirebaseDatabase.getInstance().getReference("history").child(userId);
        contactsDatabase = FirebaseDatabase.getInstance().getReference("user_phonebook_contacts").child(userId);


        userMessageMS = new ArrayList<>();
        promotionMessageMS = new ArrayList<>();
        contactsDatabaseMS = new ArrayList<>();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can be started but not bound, so all work arrives
        // through onStartCommand.
        return null;
    }

    /**
     * Runs once per start request. It settles synchronously whether the pending caller is a saved
     * contact, then hands the rest to two chained Firebase reads and returns immediately, so
     * replies go out after this method has finished. Exceptions in the synchronous part are caught
     * and printed, and the method still returns the base class result.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // All inputs are read from preferences again on each start, so changes made in the app's
        // settings since the previous call apply to this one.
        SharedPreferences sharedPreferences = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        final String userId = sharedPreferences.getString("USER_ID", "");
        isVerificationComplete = sharedPreferences.getBoolean("IS_VERIFICATION_COMPLETE", false);
        // The default of an empty JSON array parses cleanly and leaves isContactContains false, so
        // without a saved list every caller that passes the length check is treated as unknown.
        String contactListJson = sharedPreferences.getString("CONTACT_LIST", "[]");
        generalMessageId = sharedPreferences.getString("GENERAL_MESSAGE_ID", "");
        promotionMessageDatabase = FirebaseDatabase.getInstance().getReference("promotion_message");
        messageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(userId);
        historyDatabase = FirebaseDatabase.getInstance().getReference("history").child(userId);
        contactsDatabase = FirebaseDatabase.getInstance().getReference("user_phonebook_contacts").child(userId);

        try {
            // A malformed CONTACT_LIST throws JSONException here; the catch at the end prints it
            // and this start sends nothing.
            JSONArray jsonArray = new JSONArray(contactListJson);
            contactsDatabaseMS.clear();
            MyApplication.getInstance().getIncomingType();
            // The number is taken from the shared MyApplication instance; the start intent passed
            // to this method is not read for it.
            String incomingCallNumber = MyApplication.getInstance().getIncomingCallNumber();

            // Numbers under ten characters, such as short service codes, get no reply, and the
            // pending number stays set because the reset happens only at the end of the reply
            // pass. A null number throws on length() here, and the outer catch ends the start.
            if (incomingCallNumber.length() < 10) {
                // Don't do anything
            } else {

                // A caller id with a plus sign is cut to its last ten characters for the scan, so
                // +15551234567 becomes 5551234567. A caller id without a plus is compared whole.
                if (incomingCallNumber != null)
                    if (incomingCallNumber.contains("+"))
                        incomingCallNumber = incomingCallNumber.substring(incomingCallNumber.length() - 10);


                isContactContains = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject contact = jsonArray.getJSONObject(i);

                    // A contact object without a contact_number key throws JSONException, which
                    // aborts the scan and the whole start, not just this contact.
                    String contactNumber = contact.getString("contact_number");

                    // Saved numbers are trimmed only when they have a plus and are longer than ten
                    // characters. Spaces are kept, so a saved 555 123 4567 never equals 5551234567
                    // in this scan.
                    if (contactNumber != null) {
                        if (contactNumber.contains("+"))
                            if (contactNumber.length() > 10)
                                contactNumber = contactNumber.substring(contactNumber.length() - 10);

                        // The comparison is exact string equality. A saved number with a country
                        // code but no plus, such as 15551234567, is never trimmed and so does not
                        // match the ten-character form 5551234567.
                        if (contactNumber.equals(incomingCallNumber)) {
                            // The first match wins. The flag is a field, cleared before the scan,
                            // so an empty list means the caller is not saved.
                            isContactContains = true;
                            break;
                        } else isContactContains = false;
                    }
                }


                // Each start reads the promotion once, then the messages once, and makes one reply
                // pass; no listener stays registered.
                promotionMessageDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                    // Firebase delivers this callback on the main thread. That is also the thread
                    // on which handleStart later creates its Handler, so the delayed sends run on
                    // the main looper.
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Cleared first so the list holds only this read's children; the service
                        // instance can live across many starts, and without this the list would
                        // grow on every one.
                        promotionMessageMS.clear();

                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            // Each child is mapped onto PromotionMessageM through Firebase's bean
                            // mapping, which needs a public no-argument constructor and matching
                            // properties on that class.
                            PromotionMessageM promotionMessageM = postSnapshot.getValue(PromotionMessageM.class);

                            promotionMessageMS.add(promotionMessageM);
                        }

                        // Only the last promotional child's text is kept in promotionMessage. With no
                        // children it keeps its earlier value, which starts as null.
                        for (int i = 0; i < promotionMessageMS.size(); i++) {
                            PromotionMessageM promotionMessageM = promotionMessageMS.get(i);
                            promotionMessage = promotionMessageM.getMessage();
                        }

                        // Registered inside the promotion callback, so the message pass always
                        // runs after promotionMessage is set.
                        messageDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                            // The reply pass runs here, after the promotion read has finished. It
                            // loads the user's message entries and walks them, sending at most one
                            // GENERAL reply for an unknown caller or any number of entry replies
                            // for a saved caller, and then clears the pending caller.
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {

                                // Anything thrown in the pass ends it at that point. This includes
                                // NumberFormatException from a non-numeric TIME_DURATION,
                                // ParseException from a stored start time, and
                                // NoSuchElementException from a start time with missing parts.
                                // Replies already scheduled by handleStart still go out.
                                try {

                                    // When verification is incomplete, the snapshot is ignored and
                                    // nothing is sent or written.
                                    if (isVerificationComplete) {

                                        userMessageMS.clear();

                                        // The settings are read here at callback time rather than
                                        // in onStartCommand, so they reflect the state when the
                                        // data arrives.
                                        SharedPreferences appSharedPrefs = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);

                                        // Stored in every history record and used as the path key
                                        // when updateContactTime writes the entry back.
                                        String activeUserId = appSharedPrefs.getString("USER_ID", null);
                                        // Each switch defaults to on, so settings that were never
                                        // saved allow replies for the CALL, SMS and FACEBOOK entry
                                        // types alike.
                                        boolean isCallOn = appSharedPrefs.getBoolean("IS_SETTINGS_CALL_ON", true);
                                        boolean isSmsOn = appSharedPrefs.getBoolean("IS_SETTINGS_SMS_ON", true);
                                        boolean isFBOn = appSharedPrefs.getBoolean("IS_SETTINGS_FB_ON", true);
                                        // The default doubles as the never-replied marker. A
                                        // contact whose start time equals this exact string skips
                                        // the cooldown and is answered immediately.
                                        String initialTime = appSharedPrefs.getString("INITIAL_TIME", "1970-01-01 01:01:01");
                                        // The cooldown in minutes, kept as text. Every use parses
                                        // it with Integer.valueOf, so a non-numeric value makes
                                        // the pass throw.
                                        String timeDuration = appSharedPrefs.getString("TIME_DURATION", "15");

                                        // Taken once per pass, so every reply in this pass is
                                        // stamped with, and measured against, the same instant.
                                        final String currentDateTime = getCurrentTimeStamp();
                                        // Now plus the cooldown; for example, 10:05:00 with 15
                                        // gives 10:20:00 on the same day. It is written as the
                                        // contact's end time, and the comparisons below measure
                                        // only from the start time.
                                        final String afterDateTime = getAfterTime(Integer.valueOf(timeDuration));
                                        String currentDate, currentTime, currentYear, currentMonth, currentDay, currentHour, currentMinute, currentSecond;
                                        // The timestamp pattern gives one space and fixed-width,
                                        // zero-padded parts, so the two tokens here and the three
                                        // from each split below are always present.
                                        StringTokenizer yearAndTime = new StringTokenizer(currentDateTime, " ");

                                        currentDate = yearAndTime.nextToken();
                                        currentTime = yearAndTime.nextToken();

                                        StringTokenizer currentDateParts = new StringTokenizer(currentDate, "-");

                                        currentYear = currentDateParts.nextToken();
                                        currentMonth = currentDateParts.nextToken();
                                        currentDay = currentDateParts.nextToken();

                                        StringTokenizer currentTimeParts = new StringTokenizer(currentTime, ":");
                                        currentHour = currentTimeParts.nextToken();
                                        currentMinute = currentTimeParts.nextToken();
                                        currentSecond = currentTimeParts.nextToken();


                                        // Entries are added in snapshot order, which for a plain
                                        // single-value read is key order. That order decides which
                                        // GENERAL entry the loop meets first.
                                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                                            HomeMessageM homeMessageM = postSnapshot.getValue(HomeMessageM.class);

                                            userMessageMS.add(homeMessageM);
                                        }

                                        // Read again at callback time rather than reusing the
                                        // value scanned in onStartCommand. If a newer start has
                                        // replaced the pending caller in MyApplication in the
                                        // meantime, this pass uses the newer number.
                                        String incomingCallType = MyApplication.getInstance().getIncomingType();
                                        String incomingCallNumber = MyApplication.getInstance().getIncomingCallNumber();
                                        String incomingCallShortNumber;

                                        // incomingCallShortNumber is the form compared with
                                        // contacts saved without a plus: +15551234567 gives
                                        // 5551234567, and a number without a plus is used
                                        // unchanged. A null number stays null, and every
                                        // phoneNo.equals test against it is false.
                                        if(incomingCallNumber != null)
                                            if(incomingCallNumber.contains("+"))
                                                incomingCallShortNumber = incomingCallNumber.substring(incomingCallNumber.length() - 10);
                                            else
                                                incomingCallShortNumber = incomingCallNumber;

                                        else
                                            incomingCallShortNumber = incomingCallNumber;

                                        // Walks every entry. For a saved caller nothing stops this
                                        // loop early, so several entries that list the caller can
                                        // each send a reply in one pass.
                                        for (int i = 0; i < userMessageMS.size(); i++) {

                                            HomeMessageM homeMessageM = userMessageMS.get(i);
                                            // Reassigned for each entry, so the text growth caused
                                            // by the cooldown branches never carries over to the
                                            // next entry or into the stored entry itself.
                                            String message = homeMessageM.getMessage();
                                            String key = homeMessageM.getMessageId();
                                            String messageType = homeMessageM.getMessageType();
                                            boolean isMessageOn = homeMessageM.getIsOn();


                                            // The GENERAL text is picked up whenever such an entry
                                            // is reached. The unknown-caller branch replies at that
                                            // entry.
                                            if (messageType.equals("GENERAL"))
                                                generalMessage = homeMessageM.getMessage();


                                            // Starts false, so an entry whose type matches none of
                                            // the four names stays off and never replies to a
                                            // saved caller.
                                            boolean isTypeOn = false;

                                            if (messageType.equals("CALL"))
                                                isTypeOn = isCallOn;
                                            else if (messageType.equals("SMS"))
                                                isTypeOn = isSmsOn;
                                            else if (messageType.equals("FACEBOOK"))
                                                isTypeOn = isFBOn;
                                            else if (messageType.equals("GENERAL")) {
                                                // GENERAL counts as on while any one switch is on.
                                                // For example, calls off and SMS on still allows it,
                                                // and only all three off turns it off.
                                                if (isCallOn || isSmsOn || isFBOn)
                                                    isTypeOn = true;
                                                else
                                                    isTypeOn = false;
                                            }


                                            // These are the contacts attached to this entry, each
                                            // carrying its own cooldown start and end times for
                                            // this entry only.
                                            List<UserMessageContacts> userMessageContactsArrayList = homeMessageM.getUserMessageContacts();

                                            // Saved callers are answered from the contacts
                                            // attached to entries, while unknown callers are
                                            // answered only from the GENERAL branch at the end of
                                            // this if.
                                            if (isContactContains) {
                                                // An entry without a contact list cannot answer a
                                                // saved caller, whatever its type or switch.
                                                if (userMessageContactsArrayList != null) {
                                                    // Message set up for the incoming type
                                                    if (incomingCallType.equals(messageType)) {
                                                        // Scans the contacts of an entry whose type equals
                                                        // the incoming type, such as a CALL entry for a
                                                        // call. A non-matching number continues to the next
                                                        // contact, and a matching one goes through the
                                                        // switch, on-flag and cooldown checks in that order.
                                                        for (int j = 0; j < userMessageContactsArrayList.size(); j++) {
                                                            UserMessageContacts userMessageContacts = userMessageContactsArrayList.get(j);
                                                            // Both locals hold the same number. The
                                                            // whitespace-stripped copy is used for matching, and
                                                            // the raw one is handed to updateContactTime so it
                                                            // can find this contact again by exact equality.
                                                            String phoneNumber = userMessageContacts.getContactNumber();
                                                            String contactNumber = userMessageContacts.getContactNumber();
                                                            String contactName = userMessageContacts.getContactName();
                                                            String contactImage = userMessageContacts.getContactImage();
                                                            boolean isForCall = userMessageContacts.getIsForCall();
                                                            boolean isForSms = userMessageContacts.getIsForSms();
                                                            String timeStart = userMessageContacts.getStartTime();
                                                            String timeEnd = userMessageContacts.getEndTime();
                                                            // All whitespace is removed, so +1 555 123 4567
                                                            // becomes +15551234567 before it is compared.
                                                            String phoneNo = phoneNumber.replaceAll("\\s+", "");

                                                            // Contacts saved with a plus must equal the full
                                                            // caller id. Contacts saved without one are compared
                                                            // with the short form, so a saved 5551234567 matches
                                                            // the caller +15551234567.
                                                            if(phoneNo.contains("+")) {
                                                                if (phoneNo.equals(incomingCallNumber)) {
                                                                    // isTypeOn belongs to the entry, so when it is false
                                                                    // no contact of this entry can reply; continue only
                                                                    // moves through the remaining contacts.
                                                                    if (isTypeOn) {
                                                                        // With the entry's own flag off, break leaves this
                                                                        // entry's contacts, and the outer loop goes on to
                                                                        // the next entry.
                                                                        if (isMessageOn) {

                                                                            // A contact still holding the never-replied marker
                                                                            // gets a reply without any cooldown check.
                                                                            if (timeStart.equals(initialTime)) {

                                                                                // Three line breaks separate the reply from the
                                                                                // promotional text, and updateContactTime cuts at
                                                                                // that separator before saving. If promotionMessage
                                                                                // is still null, string concatenation appends the
                                                                                // four letters null.
                                                                                String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                // This only schedules the send. The SMS leaves five
                                                                                // seconds later, and only if a connection is
                                                                                // detected now, but the history record and contact
                                                                                // time below are written either way.
                                                                                handleStart(incomingCallNumber, mysmsbody);
                                                                                // A display time for the history list, formatted in
                                                                                // the device's default locale and time zone. HH
                                                                                // gives a 24-hour clock even though the pattern also
                                                                                // adds the am or pm marker.
                                                                                String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                // push() makes a new child key locally without a
                                                                                // round trip to the server, and keys made this way
                                                                                // sort in creation order.
                                                                                String historyId = historyDatabase.push().getKey();
                                                                                // The record keeps both the sent text with the
                                                                                // promotion and the plain entry text, together with
                                                                                // the caller id as received rather than its short
                                                                                // form.
                                                                                HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                // setValue runs asynchronously, and its completion
                                                                                // is not observed here, so a failed write leaves no
                                                                                // trace in this pass.
                                                                                historyDatabase.child(historyId).setValue(historyM);
                                                                                // Moves this contact's start time to now, so a call
                                                                                // from the same number within TIME_DURATION minutes
                                                                                // goes through the cooldown check and is held back.
                                                                                updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);

                                                                                // A first-time reply ends this entry's contact scan,
                                                                                // so a second contact with the same number in this
                                                                                // entry is not answered in this pass. The cooldown
                                                                                // branches below do not break.
                                                                                break;
                                                                            } else {

                                                                                // Splits the stored start time, which must have the
                                                                                // same yyyy-MM-dd HH:mm:ss shape as the current
                                                                                // time. A value with fewer parts throws
                                                                                // NoSuchElementException and ends the pass.
                                                                                StringTokenizer yearAndTimeStart = new StringTokenizer(timeStart, " ");

                                                                                String dateTimeStart = yearAndTimeStart.nextToken();
                                                                                String timeStart1 = yearAndTimeStart.nextToken();

                                                                                StringTokenizer dateStartParts = new StringTokenizer(dateTimeStart, "-");

                                                                                String yearStart = dateStartParts.nextToken();
                                                                                String monthStart = dateStartParts.nextToken();
                                                                                String dayStart = dateStartParts.nextToken();

                                                                                StringTokenizer timeStartParts = new StringTokenizer(timeStart1, ":");
                                                                                String hourStart = timeStartParts.nextToken();
                                                                                String minuteStart = timeStartParts.nextToken();
                                                                                String secondsStart = timeStartParts.nextToken();
                                                                                // Both strings are parsed in the default time zone
                                                                                // and subtracted in milliseconds, and dividing by
                                                                                // 60000 drops any partial minute. Across midnight, a
                                                                                // start at 23:50:00 and a call at 00:10:00 the next
                                                                                // day give 20.
                                                                                long elapsedMinutes = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(currentDateTime).getTime() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStart).getTime()) / 60000;

                                                                                // The cooldown check compares the whole minutes since
                                                                                // the start time with TIME_DURATION, across hour, day,
                                                                                // month and year changes. For example, a start of
                                                                                // 10:58 and a current time of 11:02 the same day is
                                                                                // four minutes, so with 15 no reply is sent. A start
                                                                                // time in the future sends nothing.
                                                                                int yearDiff = Integer.valueOf(currentYear) - Integer.valueOf(yearStart);

                                                                                // The nesting below picks a branch by comparing the
                                                                                // year, month, day and hour strings. Every branch
                                                                                // applies the same test on elapsedMinutes and makes
                                                                                // the same send, so the branch taken never changes
                                                                                // whether a reply goes out.
                                                                                if (currentYear.equals(yearStart)) {

                                                                                    int monthDiff = Integer.valueOf(currentMonth) - Integer.valueOf(monthStart);

                                                                                    if (currentMonth.equals(monthStart)) {

                                                                                        int dayDiff = Integer.valueOf(currentDay) - Integer.valueOf(dayStart);

                                                                                        if (currentDay.equals(dayStart)) {

                                                                                            int hourDiff = Integer.valueOf(currentHour) - Integer.valueOf(hourStart);

                                                                                            // Same day and same hour as the stored start, which
                                                                                            // is the case the existing threshold example covers.
                                                                                            if (currentHour.equals(hourStart)) {

                                                                                                int minuteDiff = Integer.valueOf(currentMinute) - Integer.valueOf(minuteStart);

                                                                                                // The elapsed minutes must be strictly greater than
                                                                                                // the duration. With a start of 10:05:00 and a
                                                                                                // duration of 15, 10:20:59 gives 15 and no reply,
                                                                                                // while 10:21:00 gives 16 and sends.
                                                                                                if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                    String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                    handleStart(incomingCallNumber, mysmsbody);
                                                                                                    String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                    String historyId = historyDatabase.push().getKey();
                                                                                                    HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                    historyDatabase.child(historyId).setValue(historyM);
                                                                                                    updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                    // The sent text replaces message. A further matching
                                                                                                    // contact later in this list therefore gets
                                                                                                    // promotionMessage appended again, and its history record
                                                                                                    // holds the combined text as the original message.
                                                                                                    message = mysmsbody;
                                                                                                }
                                                                                            } else {
                                                                                                // Same day but a different hour. For a start at
                                                                                                // 09:55:00 and a call at 10:05:00, the ten minutes
                                                                                                // elapsed are under the default 15, so nothing is
                                                                                                // sent.
                                                                                                if (Integer.valueOf(timeDuration) < elapsedMinutes) {

                                                                                                    String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                    handleStart(incomingCallNumber, mysmsbody);
                                                                                                    String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                    String historyId = historyDatabase.push().getKey();
                                                                                                    HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                    historyDatabase.child(historyId).setValue(historyM);
                                                                                                    updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                    // Keeps the extended text for later matching
                                                                                                    // contacts of this entry, just as in the same-hour
                                                                                                    // branch.
                                                                                                    message = mysmsbody;

                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            // A different day in the same month, such as a start
                                                                                            // one evening and a call the next morning. A gap of
                                                                                            // many hours is larger than any short duration, so
                                                                                            // the reply goes out unless TIME_DURATION is set
                                                                                            // very high.
                                                                                            if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                handleStart(incomingCallNumber, mysmsbody);
                                                                                                String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                String historyId = historyDatabase.push().getKey();
                                                                                                HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                historyDatabase.child(historyId).setValue(historyM);
                                                                                                updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                message = mysmsbody;
                                                                                            }
                                                                                        }
                                                                                    } else {
                                                                                        // A different month of the same year. A change of
                                                                                        // month can still be a short gap: 23:55:00 on the
                                                                                        // last day and 00:05:00 on the first gives 10
                                                                                        // minutes, under the default 15.
                                                                                        if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                            String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                            handleStart(incomingCallNumber, mysmsbody);
                                                                                            String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                            String historyId = historyDatabase.push().getKey();
                                                                                            HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                            historyDatabase.child(historyId).setValue(historyM);
                                                                                            updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                            message = mysmsbody;
                                                                                        }
                                                                                    }
                                                                                } else {
                                                                                    // Reached for any year mismatch. 23:58:00 on the
                                                                                    // year's last day and 00:20:00 the next day give 22
                                                                                    // minutes, over the default 15, so the reply is
                                                                                    // sent.
                                                                                    if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                        String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                        handleStart(incomingCallNumber, mysmsbody);
                                                                                        String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                        String historyId = historyDatabase.push().getKey();
                                                                                        HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                        historyDatabase.child(historyId).setValue(historyM);
                                                                                        updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                        message = mysmsbody;
                                                                                    }
                                                                                }
                                                                            }

                                                                        } else break;
                                                                    } else continue;

                                                                }
                                                                else continue;

                                                            }
                                                            else {
                                                                // Contacts saved without a plus run through the same
                                                                // chain as above, but against the short form of the
                                                                // caller id.
                                                                if (phoneNo.equals(incomingCallShortNumber)) {
                                                                    if (isTypeOn) {
                                                                        if (isMessageOn) {

                                                                            // A never-replied contact in the short-form case is
                                                                            // answered immediately, after which the scan of this
                                                                            // entry stops.
                                                                            if (timeStart.equals(initialTime)) {

                                                                                String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                handleStart(incomingCallNumber, mysmsbody);
                                                                                String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                String historyId = historyDatabase.push().getKey();
                                                                                HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                historyDatabase.child(historyId).setValue(historyM);
                                                                                updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);

                                                                                break;
                                                                            } else {

                                                                                StringTokenizer yearAndTimeStart = new StringTokenizer(timeStart, " ");

                                                                                String dateTimeStart = yearAndTimeStart.nextToken();
                                                                                String timeStart1 = yearAndTimeStart.nextToken();

                                                                                StringTokenizer dateStartParts = new StringTokenizer(dateTimeStart, "-");

                                                                                String yearStart = dateStartParts.nextToken();
                                                                                String monthStart = dateStartParts.nextToken();
                                                                                String dayStart = dateStartParts.nextToken();

                                                                                StringTokenizer timeStartParts = new StringTokenizer(timeStart1, ":");
                                                                                String hourStart = timeStartParts.nextToken();
                                                                                String minuteStart = timeStartParts.nextToken();
                                                                                String secondsStart = timeStartParts.nextToken();
                                                                                // This is the same whole-minute computation. A start
                                                                                // of 10:05:30 and a call at 10:06:29 give 0, because
                                                                                // the 59 seconds between them are less than a
                                                                                // minute.
                                                                                long elapsedMinutes = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(currentDateTime).getTime() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStart).getTime()) / 60000;

                                                                                int yearDiff = Integer.valueOf(currentYear) - Integer.valueOf(yearStart);

                                                                                // As in the plus-sign case, the year, month, day and
                                                                                // hour comparisons only choose among branches that
                                                                                // make identical sends.
                                                                                if (currentYear.equals(yearStart)) {

                                                                                    int monthDiff = Integer.valueOf(currentMonth) - Integer.valueOf(monthStart);

                                                                                    if (currentMonth.equals(monthStart)) {

                                                                                        int dayDiff = Integer.valueOf(currentDay) - Integer.valueOf(dayStart);

                                                                                        if (currentDay.equals(dayStart)) {

                                                                                            int hourDiff = Integer.valueOf(currentHour) - Integer.valueOf(hourStart);

                                                                                            if (currentHour.equals(hourStart)) {

                                                                                                int minuteDiff = Integer.valueOf(currentMinute) - Integer.valueOf(minuteStart);

                                                                                                // The same strict threshold applies: the elapsed
                                                                                                // minutes must exceed TIME_DURATION.
                                                                                                if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                    String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                    handleStart(incomingCallNumber, mysmsbody);
                                                                                                    String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                    String historyId = historyDatabase.push().getKey();
                                                                                                    HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                    historyDatabase.child(historyId).setValue(historyM);
                                                                                                    updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                    // After a send, later contacts of this entry with
                                                                                                    // the same short number get the extended text with
                                                                                                    // the promotion appended again.
                                                                                                    message = mysmsbody;

                                                                                                }
                                                                                            } else {
                                                                                                // Same day, different hour, in the short-form case;
                                                                                                // the result still depends only on elapsedMinutes.
                                                                                                if (Integer.valueOf(timeDuration) < elapsedMinutes) {

                                                                                                    String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                    handleStart(incomingCallNumber, mysmsbody);
                                                                                                    String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                    String historyId = historyDatabase.push().getKey();
                                                                                                    HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                    historyDatabase.child(historyId).setValue(historyM);
                                                                                                    updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                    message = mysmsbody;

                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            // Same month, different day, in the short-form case.
                                                                                            if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                handleStart(incomingCallNumber, mysmsbody);
                                                                                                String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                String historyId = historyDatabase.push().getKey();
                                                                                                HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                historyDatabase.child(historyId).setValue(historyM);
                                                                                                updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                message = mysmsbody;
                                                                                            }
                                                                                        }
                                                                                    } else {
                                                                                        // Same year, different month, in the short-form
                                                                                        // case.
                                                                                        if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                            String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                            handleStart(incomingCallNumber, mysmsbody);
                                                                                            String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                            String historyId = historyDatabase.push().getKey();
                                                                                            HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                            historyDatabase.child(historyId).setValue(historyM);
                                                                                            updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                            message = mysmsbody;
                                                                                        }

                                                                                    }
                                                                                } else {
                                                                                    // Different year, in the short-form case; the reply
                                                                                    // is sent only when elapsedMinutes exceeds
                                                                                    // TIME_DURATION.
                                                                                    if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                        String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                        handleStart(incomingCallNumber, mysmsbody);
                                                                                        String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                        String historyId = historyDatabase.push().getKey();
                                                                                        HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                        historyDatabase.child(historyId).setValue(historyM);
                                                                                        updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                        message = mysmsbody;
                                                                                    }

                                                                                }

                                                                            }


                                                                        } else break;
                                                                    } else continue;
                                                                }
                                                                else continue;

                                                            }


                                                        }
                                                    } else if (messageType.equals("GENERAL")) {

                                                        // This branch is reached for a GENERAL entry when
                                                        // the incoming type is not GENERAL, and the check
                                                        // above guarantees the contact list is not null.
                                                        // Here the contact's own flags decide: a call is
                                                        // answered only for contacts without isForCall, and
                                                        // an SMS only for contacts without isForSms.
                                                        for (int j = 0; j < userMessageContactsArrayList.size(); j++) {
                                                            UserMessageContacts userMessageContacts = userMessageContactsArrayList.get(j);
                                                            String contactNo = userMessageContacts.getContactNumber();
                                                            String contactNumber = userMessageContacts.getContactNumber();
                                                            String contactName = userMessageContacts.getContactName();
                                                            String contactImage = userMessageContacts.getContactImage();
                                                            boolean isForCall = userMessageContacts.getIsForCall();
                                                            boolean isForSms = userMessageContacts.getIsForSms();
                                                            String timeStart = userMessageContacts.getStartTime();
                                                            String timeEnd = userMessageContacts.getEndTime();

                                                            // Whitespace is stripped before matching, as in the
                                                            // type-specific scan.
                                                            String phoneNo = contactNo.replaceAll("\\s+", "");

                                                            if(phoneNo.contains("+")) {

                                                                // Full-number comparison for contacts saved with a
                                                                // plus. A non-matching number falls through to the
                                                                // next contact.
                                                                if ((phoneNo.equals(incomingCallNumber))) {

                                                                    // Only CALL and SMS can get a reply through a
                                                                    // GENERAL entry; any other incoming type reaches the
                                                                    // else further down.
                                                                    if (incomingCallType.equals("CALL")) {

                                                                        // A contact flagged isForCall is passed over for a
                                                                        // call, through the continue at the end of this if.
                                                                        if (!isForCall) {
                                                                            // For a GENERAL entry isTypeOn is true while any
                                                                            // switch is on, so this skips only when all three
                                                                            // switches are off.
                                                                            if (!isTypeOn) {
                                                                                continue;
                                                                            }

                                                                            // When the entry's own on flag is false, the contact
                                                                            // scan for this entry ends.
                                                                            if (isMessageOn) {

                                                                                // First reply for this contact under the GENERAL
                                                                                // entry, sent without a cooldown check.
                                                                                if (timeStart.equals(initialTime)) {

                                                                                    String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                    handleStart(incomingCallNumber, mysmsbody);
                                                                                    String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                    String historyId = historyDatabase.push().getKey();
                                                                                    HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                    historyDatabase.child(historyId).setValue(historyM);
                                                                                    updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);

                                                                                    break;
                                                                                } else {

                                                                                    StringTokenizer yearAndTimeStart = new StringTokenizer(timeStart, " ");

                                                                                    String dateTimeStart = yearAndTimeStart.nextToken();
                                                                                    String timeStart1 = yearAndTimeStart.nextToken();

                                                                                    StringTokenizer dateStartParts = new StringTokenizer(dateTimeStart, "-");

                                                                                    String yearStart = dateStartParts.nextToken();
                                                                                    String monthStart = dateStartParts.nextToken();
                                                                                    String dayStart = dateStartParts.nextToken();

                                                                                    StringTokenizer timeStartParts = new StringTokenizer(timeStart1, ":");
                                                                                    String hourStart = timeStartParts.nextToken();
                                                                                    String minuteStart = timeStartParts.nextToken();
                                                                                    String secondsStart = timeStartParts.nextToken();
                                                                                    // The cooldown for a GENERAL entry uses the start
                                                                                    // time stored on this entry's own contact.
                                                                                    // updateContactTime writes it under this entry's id,
                                                                                    // so it is separate from any start time the same
                                                                                    // number has under a CALL or SMS entry.
                                                                                    long elapsedMinutes = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(currentDateTime).getTime() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStart).getTime()) / 60000;

                                                                                    int yearDiff = Integer.valueOf(currentYear) - Integer.valueOf(yearStart);

                                                                                    // As in the type-specific scans, the date and hour
                                                                                    // comparisons below do not affect the outcome.
                                                                                    if (currentYear.equals(yearStart)) {

                                                                                        int monthDiff = Integer.valueOf(currentMonth) - Integer.valueOf(monthStart);

                                                                                        if (currentMonth.equals(monthStart)) {

                                                                                            int dayDiff = Integer.valueOf(currentDay) - Integer.valueOf(dayStart);

                                                                                            if (currentDay.equals(dayStart)) {

                                                                                                int hourDiff = Integer.valueOf(currentHour) - Integer.valueOf(hourStart);

                                                                                                if (currentHour.equals(hourStart)) {

                                                                                                    int minuteDiff = Integer.valueOf(currentMinute) - Integer.valueOf(minuteStart);

                                                                                                    // The same minute threshold as for type-specific
                                                                                                    // entries: the elapsed minutes must exceed TIME_DURATION.
                                                                                                    if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                        String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                        handleStart(incomingCallNumber, mysmsbody);
                                                                                                        String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                        String historyId = historyDatabase.push().getKey();
                                                                                                        HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                        historyDatabase.child(historyId).setValue(historyM);
                                                                                                        updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                        message = mysmsbody;

                                                                                                    }
                                                                                                } else {
                                                                                                    // Same day, different hour, for a call answered
                                                                                                    // through the GENERAL entry.
                                                                                                    if (Integer.valueOf(timeDuration) < elapsedMinutes) {

                                                                                                        String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                        handleStart(incomingCallNumber, mysmsbody);
                                                                                                        String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                        String historyId = historyDatabase.push().getKey();
                                                                                                        HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                        historyDatabase.child(historyId).setValue(historyM);
                                                                                                        updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                        message = mysmsbody;

                                                                                                    }
                                                                                                }
                                                                                            } else {
                                                                                                // Same month, different day, for a call answered
                                                                                                // through the GENERAL entry.
                                                                                                if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                    String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                    handleStart(incomingCallNumber, mysmsbody);
                                                                                                    String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                    String historyId = historyDatabase.push().getKey();
                                                                                                    HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                    historyDatabase.child(historyId).setValue(historyM);
                                                                                                    updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                    message = mysmsbody;
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            // Same year, different month, for a call answered
                                                                                            // through the GENERAL entry.
                                                                                            if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                handleStart(incomingCallNumber, mysmsbody);
                                                                                                String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                String historyId = historyDatabase.push().getKey();
                                                                                                HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                historyDatabase.child(historyId).setValue(historyM);
                                                                                                updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                message = mysmsbody;
                                                                                            }
                                                                                        }
                                                                                    } else {
                                                                                        // Different year, for a call answered through the
                                                                                        // GENERAL entry.
                                                                                        if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                            String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                            handleStart(incomingCallNumber, mysmsbody);
                                                                                            String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                            String historyId = historyDatabase.push().getKey();
                                                                                            HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                            historyDatabase.child(historyId).setValue(historyM);
                                                                                            updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                            message = mysmsbody;
                                                                                        }
                                                                                    }
                                                                                }

                                                                            } else break;
                                                                        } else continue;
                                                                    } else if (incomingCallType.equals("SMS")) {

                                                                        // This is the SMS path of the GENERAL entry. A
                                                                        // contact flagged isForSms is passed over, mirroring
                                                                        // the isForCall rule for calls.
                                                                        if (isForSms) {
                                                                            continue;
                                                                        } else {
                                                                            // Skips only when every settings switch is off,
                                                                            // since this is a GENERAL entry.
                                                                            if (!isTypeOn) {
                                                                                continue;
                                                                            }
                                                                            if (isMessageOn) {
                                                                                // With the entry on, a never-replied contact is
                                                                                // answered at once; otherwise the cooldown below
                                                                                // applies.
                                                                                if (timeStart.equals(initialTime)) {

                                                                                    String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                    handleStart(incomingCallNumber, mysmsbody);
                                                                                    String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                    String historyId = historyDatabase.push().getKey();
                                                                                    HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                    historyDatabase.child(historyId).setValue(historyM);
                                                                                    updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);

                                                                                    break;
                                                                                } else {

                                                                                    StringTokenizer yearAndTimeStart = new StringTokenizer(timeStart, " ");

                                                                                    String dateTimeStart = yearAndTimeStart.nextToken();
                                                                                    String timeStart1 = yearAndTimeStart.nextToken();

                                                                                    StringTokenizer dateStartParts = new StringTokenizer(dateTimeStart, "-");

                                                                                    String yearStart = dateStartParts.nextToken();
                                                                                    String monthStart = dateStartParts.nextToken();
                                                                                    String dayStart = dateStartParts.nextToken();

                                                                                    StringTokenizer timeStartParts = new StringTokenizer(timeStart1, ":");
                                                                                    String hourStart = timeStartParts.nextToken();
                                                                                    String minuteStart = timeStartParts.nextToken();
                                                                                    String secondsStart = timeStartParts.nextToken();
                                                                                    // Integer division truncates toward zero, so a start
                                                                                    // 30 seconds in the future gives 0, not -1.
                                                                                    long elapsedMinutes = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(currentDateTime).getTime() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStart).getTime()) / 60000;

                                                                                    int yearDiff = Integer.valueOf(currentYear) - Integer.valueOf(yearStart);

                                                                                    if (currentYear.equals(yearStart)) {

                                                                                        int monthDiff = Integer.valueOf(currentMonth) - Integer.valueOf(monthStart);

                                                                                        if (currentMonth.equals(monthStart)) {

                                                                                            int dayDiff = Integer.valueOf(currentDay) - Integer.valueOf(dayStart);

                                                                                            if (currentDay.equals(dayStart)) {

                                                                                                int hourDiff = Integer.valueOf(currentHour) - Integer.valueOf(hourStart);

                                                                                                if (currentHour.equals(hourStart)) {

                                                                                                    int minuteDiff = Integer.valueOf(currentMinute) - Integer.valueOf(minuteStart);

                                                                                                    // The test is strictly greater than. With
                                                                                                    // TIME_DURATION 0, any full minute since the start
                                                                                                    // allows a reply, while a second SMS within the same
                                                                                                    // minute does not.
                                                                                                    if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                        String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                        handleStart(incomingCallNumber, mysmsbody);
                                                                                                        String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                        String historyId = historyDatabase.push().getKey();
                                                                                                        HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                        historyDatabase.child(historyId).setValue(historyM);
                                                                                                        updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                        message = mysmsbody;

                                                                                                    }
                                                                                                } else {
                                                                                                    if (Integer.valueOf(timeDuration) < elapsedMinutes) {

                                                                                                        String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                        handleStart(incomingCallNumber, mysmsbody);
                                                                                                        String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                        String historyId = historyDatabase.push().getKey();
                                                                                                        HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                        historyDatabase.child(historyId).setValue(historyM);
                                                                                                        updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                        message = mysmsbody;

                                                                                                    }
                                                                                                }
                                                                                            } else {
                                                                                                if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                    String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                    handleStart(incomingCallNumber, mysmsbody);
                                                                                                    String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                    String historyId = historyDatabase.push().getKey();
                                                                                                    HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                    historyDatabase.child(historyId).setValue(historyM);
                                                                                                    updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                    message = mysmsbody;
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                handleStart(incomingCallNumber, mysmsbody);
                                                                                                String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                String historyId = historyDatabase.push().getKey();
                                                                                                HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                historyDatabase.child(historyId).setValue(historyM);
                                                                                                updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                message = mysmsbody;
                                                                                            }
                                                                                        }
                                                                                    } else {
                                                                                        if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                            String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                            handleStart(incomingCallNumber, mysmsbody);
                                                                                            String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                            String historyId = historyDatabase.push().getKey();
                                                                                            HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                            historyDatabase.child(historyId).setValue(historyM);
                                                                                            updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                            message = mysmsbody;
                                                                                        }

                                                                                    }

                                                                                }

                                                                            } else break;
                                                                        }

                                                                    } else {
                                                                        // Incoming types other than CALL and SMS, such as
                                                                        // FACEBOOK, stop this entry's contact scan at the
                                                                        // first matching number without sending anything.
                                                                        break;
                                                                    }
                                                                }

                                                            }
                                                            else {

                                                                // Short-form comparison for GENERAL-entry contacts
                                                                // saved without a plus; the rules that follow are
                                                                // the same as in the plus-sign case.
                                                                if (phoneNo.equals(incomingCallShortNumber)) {

                                                                    if (incomingCallType.equals("CALL")) {

                                                                        // A call to a contact not flagged isForCall
                                                                        // continues here; flagged contacts go to the
                                                                        // continue below.
                                                                        if (!isForCall) {
                                                                            if (!isTypeOn) {
                                                                                continue;
                                                                            }

                                                                            if (isMessageOn) {

                                                                                if (timeStart.equals(initialTime)) {

                                                                                    String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                    handleStart(incomingCallNumber, mysmsbody);
                                                                                    String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                    String historyId = historyDatabase.push().getKey();
                                                                                    HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                    historyDatabase.child(historyId).setValue(historyM);
                                                                                    updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);

                                                                                    break;
                                                                                } else {

                                                                                    StringTokenizer yearAndTimeStart = new StringTokenizer(timeStart, " ");

                                                                                    String dateTimeStart = yearAndTimeStart.nextToken();
                                                                                    String timeStart1 = yearAndTimeStart.nextToken();

                                                                                    StringTokenizer dateStartParts = new StringTokenizer(dateTimeStart, "-");

                                                                                    String yearStart = dateStartParts.nextToken();
                                                                                    String monthStart = dateStartParts.nextToken();
                                                                                    String dayStart = dateStartParts.nextToken();

                                                                                    StringTokenizer timeStartParts = new StringTokenizer(timeStart1, ":");
                                                                                    String hourStart = timeStartParts.nextToken();
                                                                                    String minuteStart = timeStartParts.nextToken();
                                                                                    String secondsStart = timeStartParts.nextToken();
                                                                                    // With a start of 08:00:00 and TIME_DURATION 30, a
                                                                                    // call at 08:30:00 gives exactly 30, which does not
                                                                                    // exceed the duration; a call at 08:31:00 gives 31
                                                                                    // and sends.
                                                                                    long elapsedMinutes = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(currentDateTime).getTime() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStart).getTime()) / 60000;

                                                                                    int yearDiff = Integer.valueOf(currentYear) - Integer.valueOf(yearStart);

                                                                                    if (currentYear.equals(yearStart)) {

                                                                                        int monthDiff = Integer.valueOf(currentMonth) - Integer.valueOf(monthStart);

                                                                                        if (currentMonth.equals(monthStart)) {

                                                                                            int dayDiff = Integer.valueOf(currentDay) - Integer.valueOf(dayStart);

                                                                                            if (currentDay.equals(dayStart)) {

                                                                                                int hourDiff = Integer.valueOf(currentHour) - Integer.valueOf(hourStart);

                                                                                                if (currentHour.equals(hourStart)) {

                                                                                                    int minuteDiff = Integer.valueOf(currentMinute) - Integer.valueOf(minuteStart);

                                                                                                    if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                        String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                        handleStart(incomingCallNumber, mysmsbody);
                                                                                                        String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                        String historyId = historyDatabase.push().getKey();
                                                                                                        HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                        historyDatabase.child(historyId).setValue(historyM);
                                                                                                        updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                        message = mysmsbody;

                                                                                                    }
                                                                                                } else {
                                                                                                    if (Integer.valueOf(timeDuration) < elapsedMinutes) {

                                                                                                        String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                        handleStart(incomingCallNumber, mysmsbody);
                                                                                                        String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                        String historyId = historyDatabase.push().getKey();
                                                                                                        HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                        historyDatabase.child(historyId).setValue(historyM);
                                                                                                        updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                        message = mysmsbody;

                                                                                                    }
                                                                                                }
                                                                                            } else {
                                                                                                if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                    String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                    handleStart(incomingCallNumber, mysmsbody);
                                                                                                    String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                    String historyId = historyDatabase.push().getKey();
                                                                                                    HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                    historyDatabase.child(historyId).setValue(historyM);
                                                                                                    updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                    message = mysmsbody;
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                handleStart(incomingCallNumber, mysmsbody);
                                                                                                String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                String historyId = historyDatabase.push().getKey();
                                                                                                HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                historyDatabase.child(historyId).setValue(historyM);
                                                                                                updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                message = mysmsbody;
                                                                                            }
                                                                                        }
                                                                                    } else {
                                                                                        if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                            String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                            handleStart(incomingCallNumber, mysmsbody);
                                                                                            String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                            String historyId = historyDatabase.push().getKey();
                                                                                            HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                            historyDatabase.child(historyId).setValue(historyM);
                                                                                            updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                            message = mysmsbody;
                                                                                        }
                                                                                    }
                                                                                }

                                                                            } else break;
                                                                        } else continue;
                                                                    } else if (incomingCallType.equals("SMS")) {

                                                                        // An SMS to a contact flagged isForSms is passed
                                                                        // over here in the short-form case.
                                                                        if (isForSms) {
                                                                            continue;
                                                                        } else {
                                                                            if (!isTypeOn) {
                                                                                continue;
                                                                            }
                                                                            if (isMessageOn) {
                                                                                if (timeStart.equals(initialTime)) {

                                                                                    String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                    handleStart(incomingCallNumber, mysmsbody);
                                                                                    String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                    String historyId = historyDatabase.push().getKey();
                                                                                    HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                    historyDatabase.child(historyId).setValue(historyM);
                                                                                    updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);

                                                                                    break;
                                                                                } else {

                                                                                    StringTokenizer yearAndTimeStart = new StringTokenizer(timeStart, " ");

                                                                                    String dateTimeStart = yearAndTimeStart.nextToken();
                                                                                    String timeStart1 = yearAndTimeStart.nextToken();

                                                                                    StringTokenizer dateStartParts = new StringTokenizer(dateTimeStart, "-");

                                                                                    String yearStart = dateStartParts.nextToken();
                                                                                    String monthStart = dateStartParts.nextToken();
                                                                                    String dayStart = dateStartParts.nextToken();

                                                                                    StringTokenizer timeStartParts = new StringTokenizer(timeStart1, ":");
                                                                                    String hourStart = timeStartParts.nextToken();
                                                                                    String minuteStart = timeStartParts.nextToken();
                                                                                    String secondsStart = timeStartParts.nextToken();
                                                                                    // The milliseconds between the two parsed instants
                                                                                    // are converted to minutes by integer division,
                                                                                    // which drops any remainder.
                                                                                    long elapsedMinutes = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(currentDateTime).getTime() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStart).getTime()) / 60000;

                                                                                    int yearDiff = Integer.valueOf(currentYear) - Integer.valueOf(yearStart);

                                                                                    if (currentYear.equals(yearStart)) {

                                                                                        int monthDiff = Integer.valueOf(currentMonth) - Integer.valueOf(monthStart);

                                                                                        if (currentMonth.equals(monthStart)) {

                                                                                            int dayDiff = Integer.valueOf(currentDay) - Integer.valueOf(dayStart);

                                                                                            if (currentDay.equals(dayStart)) {

                                                                                                int hourDiff = Integer.valueOf(currentHour) - Integer.valueOf(hourStart);

                                                                                                if (currentHour.equals(hourStart)) {

                                                                                                    int minuteDiff = Integer.valueOf(currentMinute) - Integer.valueOf(minuteStart);

                                                                                                    if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                        String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                        handleStart(incomingCallNumber, mysmsbody);
                                                                                                        String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                        String historyId = historyDatabase.push().getKey();
                                                                                                        HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                        historyDatabase.child(historyId).setValue(historyM);
                                                                                                        updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                        message = mysmsbody;

                                                                                                    }
                                                                                                } else {
                                                                                                    if (Integer.valueOf(timeDuration) < elapsedMinutes) {

                                                                                                        String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                        handleStart(incomingCallNumber, mysmsbody);
                                                                                                        String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                        String historyId = historyDatabase.push().getKey();
                                                                                                        HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                        historyDatabase.child(historyId).setValue(historyM);
                                                                                                        updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                        message = mysmsbody;

                                                                                                    }
                                                                                                }
                                                                                            } else {
                                                                                                if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                    String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                    handleStart(incomingCallNumber, mysmsbody);
                                                                                                    String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                    String historyId = historyDatabase.push().getKey();
                                                                                                    HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                    historyDatabase.child(historyId).setValue(historyM);
                                                                                                    updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                    message = mysmsbody;
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                                String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                                handleStart(incomingCallNumber, mysmsbody);
                                                                                                String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                                String historyId = historyDatabase.push().getKey();
                                                                                                HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                                historyDatabase.child(historyId).setValue(historyM);
                                                                                                updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                                message = mysmsbody;
                                                                                            }
                                                                                        }
                                                                                    } else {
                                                                                        if (Integer.valueOf(timeDuration) < elapsedMinutes) {
                                                                                            String mysmsbody = message + "\n" + "\n" + "\n" + promotionMessage;
                                                                                            handleStart(incomingCallNumber, mysmsbody);
                                                                                            String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                                                            String historyId = historyDatabase.push().getKey();
                                                                                            HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, contactImage, contactName, mysmsbody, dateTime, messageType, message);
                                                                                            historyDatabase.child(historyId).setValue(historyM);
                                                                                            updateContactTime(activeUserId, key, mysmsbody, messageType, contactNumber, userMessageContactsArrayList, currentDateTime, afterDateTime, isMessageOn);
                                                                                            message = mysmsbody;
                                                                                        }

                                                                                    }

                                                                                }

                                                                            } else break;
                                                                        }

                                                                    } else {
                                                                        // The same early stop applies to other incoming
                                                                        // types in the short-form case.
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else if (messageType.equals("GENERAL")) {
                                                // Caller is not in the contact list: reply with the general message
                                                if (!incomingCallNumber.equals("+000000000000")) {
                                                    // The promotional text is appended to the reply
                                                    // only; the field keeps the GENERAL text.
                                                    String mysmsbody = generalMessage + "\n" + "\n" + "\n" + promotionMessage;
                                                    // Unknown callers have no per-contact start time, so
                                                    // every call or SMS from them that reaches this
                                                    // point gets the GENERAL reply. The settings
                                                    // switches and the entry's on flag are not consulted
                                                    // on this path.
                                                    handleStart(incomingCallNumber, mysmsbody);
                                                    String dateTime = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(Calendar.getInstance().getTime());

                                                    String historyId = historyDatabase.push().getKey();
                                                    // Contact image and name are empty because the
                                                    // caller matched no saved contact, and the
                                                    // plain-message field holds the GENERAL text.
                                                    HistoryM historyM = new HistoryM(historyId, key, activeUserId, incomingCallNumber, "", "", mysmsbody, dateTime, messageType, generalMessage);
                                                    // This path writes only history; the GENERAL entry
                                                    // under messages is left unchanged because
                                                    // updateContactTime is not called.
                                                    historyDatabase.child(historyId).setValue(historyM);
                                                }
                                                // When the caller is not a saved contact, other
                                                // entries are passed over and the loop ends at the
                                                // GENERAL entry, whose text was read just above,
                                                // whether or not a reply went out.
                                                break;
                                            }
                                        }

                                        // Resets the pending number and type after a full pass.
                                        // With these values no contact number matches, and the
                                        // unknown-caller branch skips the placeholder number. The
                                        // reset is skipped when verification is off or when the
                                        // pass throws.
                                        MyApplication.getInstance().setIncomingType("NULL");
                                        MyApplication.getInstance().setIncomingCallNumber("+000000000000");
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }


                            }

                            // A cancelled messages read, for example through a permission denial,
                            // ends this start with no reply and no reset of the pending caller.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }

                        });

                    }

                    // If the promotion read is cancelled, the messages read is never registered,
                    // so this start makes no reply.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                });

            }
        }catch(Exception e){
            // Failures in the synchronous part land here, such as a malformed CONTACT_LIST, a null
            // number, or a contact without contact_number.
            e.printStackTrace();
        }

        // The Firebase reads continue after this returns, and the value returned is the base
        // class's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Records a reply's cooldown window on the entry the reply came from. The first contact whose
     * raw number equals phoneNumber gets timeStart and timeEnd, and the whole entry is then
     * written back with the promotion stripped from its text. These are the same contact objects
     * the reply pass is iterating, so later checks in that pass already see the new start time.
     */
    public void updateContactTime(String activeUserId, String messageId, String message, String messageType, String phoneNumber, List<UserMessageContacts> userMessageContactsArrayList, String timeStart, String timeEnd, boolean isOn) {

        for (int j = 0; j < userMessageContactsArrayList.size(); j++) {

            UserMessageContacts userMessageContacts = userMessageContactsArrayList.get(j);
            String contactNumber = userMessageContacts.getContactNumber();

            // Exact equality with the raw stored number, spaces included, which is why the callers
            // pass the unstripped contact number.
            if (phoneNumber.equals(contactNumber)) {

                userMessageContacts.setStartTime(timeStart);
                userMessageContacts.setEndTime(timeEnd);
                // Only the first contact with this number is updated; a duplicate later in the
                // list keeps its old times.
                break;
            }
        }

        // setValue on this node replaces every child of the message entry with the fields of the
        // new object. The new start time is what the cooldown checks measure from on the next
        // call.
        DatabaseReference messageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(activeUserId).child(messageId);
        String messageFinal;

        // Keeps only the text before the three line breaks that precede the promotional text, so it
        // is not saved as the message. For example, Busy followed by three line breaks and the
        // promotion is stored as Busy. A message that itself spans several lines keeps its lines.
        if (message.contains("\n" + "\n" + "\n"))
            messageFinal = message.substring(0, message.indexOf("\n" + "\n" + "\n"));
        else messageFinal = message;
        // The rebuilt entry takes isOn as passed in, together with the contact list holding the
        // updated times.
        HomeMessageM userMessageM = new HomeMessageM(activeUserId, messageId, messageFinal, messageType, isOn, userMessageContactsArrayList);
        // Overwrites messages, then the user id, then messageId. The write runs asynchronously and
        // its completion is not awaited.
        messageDatabase.setValue(userMessageM);
    }


    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Defers one SMS. When a connection is detected at call time, the send is posted five seconds
     * later on this thread's looper; with no connection nothing is queued and nothing retries
     * later.
     */
    void handleStart(final String incomingCallNumber, final String mysmsbody) {
        connectionDetecter = new ConnectionDetecter(CallService.this);

        if (connectionDetecter.isInternetConnected()) {

            // new Handler() binds to the calling thread's Looper, which the Firebase callback
            // thread provides. Calling handleStart from a thread without a Looper would throw.
            Handler handler = new Handler();
            // Each reply of a pass is posted with its own five-second delay, so all sends run on
            // the looper well after onStartCommand has returned.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendSMS(incomingCallNumber, mysmsbody);

                }
            }, 5000);
        }
    }

    /**
     * Sends one reply as a multipart SMS, with a send and a delivery PendingIntent for each part.
     * It also registers receivers on the two custom actions to hear the results.
     */
    private void sendSMS(final String phoneNumber, final String message) {
        SharedPreferences appSharedPrefs = getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);

        // USER_MOBILE, which is null if never saved, is passed as the second argument of
        // sendMultipartTextMessage. That argument is the service-centre address, and null there
        // selects the default one.
        String myMobile = appSharedPrefs.getString("USER_MOBILE", null);

        // Logs the recipient and the full text at verbose level.
        Log.v("phoneNumber", phoneNumber);
        Log.v("MEssage", message);

        Intent intent1 = new Intent(this.getApplicationContext(), Object.class);
        PendingIntent pi1 = PendingIntent.getActivity(getApplicationContext(), 0,
                intent1, 0);
        SmsManager sms = SmsManager.getDefault();
        // These filters match the actions set on sendIntent and deliverIntent, so the receivers
        // below get the per-part results.
        IntentFilter sendFilter = new IntentFilter(SMS_SEND_ACTION);
        IntentFilter deliverFilter = new IntentFilter(SMS_DELIVERY_ACTION);

        Intent sendIntent = new Intent(SMS_SEND_ACTION);
        // Request code 0 with an equal intent returns the same PendingIntent each time. Every
        // part's send result therefore arrives as the same broadcast, and the parts cannot be told
        // apart.
        PendingIntent sendPIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, sendIntent, 0);

        Intent deliverIntent = new Intent(SMS_DELIVERY_ACTION);
        PendingIntent deliverPIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, deliverIntent, 0);

        // Reads the result code of each part's send; every listed outcome ends in a break with no
        // further action.
        BroadcastReceiver sendBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                switch (getResultCode()) {

                    case Activity.RESULT_OK:
                        break;

                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        break;

                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        break;

                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        break;

                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        break;
                }
            }
        };
        registerReceiver(sendBroadcastReceiver, sendFilter);

        // ---for when the SMS has been delivered---
        BroadcastReceiver deliveryBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        break;

                    case Activity.RESULT_CANCELED:
                        break;
                }
            }
        };
        registerReceiver(deliveryBroadcastReceiver, deliverFilter);

        // divideMessage splits the text into parts that each fit one SMS. For example, 200
        // characters of plain Latin text become two parts of at most 153 characters each.
        ArrayList<String> smsBodyParts = sms.divideMessage(message);
        ArrayList<PendingIntent> sentIntents = new ArrayList<>();
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<>();

        // One send and one delivery intent per part, since the lists given to
        // sendMultipartTextMessage line up with the parts by index.
        for (int i = 0; i < smsBodyParts.size(); ++i) {
            sentIntents.add(PendingIntent.getBroadcast(getApplicationContext(), 0, sendIntent, 0));
            deliveryIntents.add(PendingIntent.getBroadcast(getApplicationContext(), 0, deliverIntent, 0));
        }

        // Needs the SEND_SMS permission at run time. Without it this throws SecurityException on
        // the Handler's thread, outside any catch in this class.
        sms.sendMultipartTextMessage(phoneNumber, myMobile, smsBodyParts, sentIntents, deliveryIntents);
    }

    /**
     * Returns the current local time as yyyy-MM-dd HH:mm:ss, zero-padded with a 24-hour clock. The
     * reply pass splits this string on space, dash and colon and parses it back with the same
     * pattern. It returns null only if formatting throws.
     */
    public static String getCurrentTimeStamp() {
        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            Date now = new Date();
            String strDate = dateFormat.format(now);
            return strDate;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns now plus afterMinute minutes in the same pattern. Calendar.add carries over into
     * hours, days, months and years, so 23:50:00 plus 15 becomes 00:05:00 on the next day.
     */
    public static String getAfterTime(int afterMinute) {
        Calendar afterTime = Calendar.getInstance();
        afterTime.add(Calendar.MINUTE, afterMinute);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Also prints the computed time to standard output before returning it.
        System.out.println(sdf.format(afterTime.getTime()));

        return sdf.format(afterTime.getTime());
    }

}
