package com.pelvotia.replyany.Support;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvotia.replyany.Models.HistoryM;
import com.pelvotia.replyany.Models.HomeMessageM;
import com.pelvotia.replyany.Models.PromotionMessageM;
import com.pelvotia.replyany.Models.SettingsM;
import com.pelvotia.replyany.Models.UserMessageContacts;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The system creates this service and calls onNotificationPosted for every notification it may
 * see. One instance serves every notification, so the fields below are shared by all notifications
 * and all pending database callbacks.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NLServiceClassNew41 extends NotificationListenerService {

    /**
     * Sound of the latest accepted notification. Only the Facebook send branch requires it to be
     * non-null; the other four branches never read it.
     */
    Uri sound = null;
    /**
     * Application context, set in onNotificationPosted and used to show the upgrade toast.
     */
    Context context;
    /**
     * Points at user_settings under the stored user id, bound once in onCreate. It is read at the
     * start of every reply chain in sendNativeIntent.
     */
    DatabaseReference databaseSettings;
    /**
     * Points at messages under the stored user id and holds the reply templates read as
     * HomeMessageM entries.
     */
    DatabaseReference messageDatabase;
    /**
     * Points at history under the stored user id. It is read to decide whether to reply and
     * written after each reply is sent, so the two sides must keep the same date format.
     */
    DatabaseReference historyDatabase;

    private ConnectionDetecter connectionDetecter;

    /**
     * Set true once the history check decides to reply, and cleared just before each send.
     */
    boolean isNewNotificationComing = false;
    boolean isVerificationComplete = false;

    /**
     * Cleared and refilled on every history read, then reversed so the scan starts from the last
     * child in key order. With push keys, that is the most recently written entry.
     */
    List<HistoryM> historyList = new ArrayList<>();
    /**
     * Cleared and refilled from user_settings at the start of every reply chain.
     */
    List<SettingsM> settingsMS = new ArrayList<>();

    /**
     * Each setting flag is assigned only when an entry with the matching setting name is present
     * in user_settings. A missing entry leaves the previous value, which starts as false. The call
     * and sms flags are set here but are not read by any send branch in this class.
     */
    boolean isSettingsCallOn;
    boolean isSettingsSmsOn;
    boolean isSettingsWhatsappOn;
    boolean isSettingsFbOn;
    boolean isSettingsInstaOn;
    boolean isSettingsSkypeOn;
    boolean isSettingsGmailOn;


    /**
     * Per-app reply text: the chosen template, two newlines, then the promotion message. These
     * fields keep their last value between notifications.
     */
    String facebookMsg = "";
    String whatsappMsg = "";
    String skypeMsg = "";
    String instaMsg = "";
    String gmailMsg = "";


    /**
     * Today's date as dd-MM-yyyy, compared with the stored trial end date.
     */
    String currentDate;

    /**
     * The on flag of the template last chosen for each app. A false value stops the send and
     * clears the pending reply.
     */
    boolean isWhatsappMsgOn = false;
    boolean isFacebookMsgOn = false;
    boolean isSkypeMsgOn = false;
    boolean isInstaMsgOn = false;
    boolean isGmailMsgOn = false;
    /**
     * True means no history entry of the current sender ended the scan, so a first-contact reply
     * goes out after the loop. It is set per entry: true for another sender's entry, false when
     * this sender's entry stops the scan. With an empty history the loop does not run and the
     * value from the previous notification stays.
     */
    boolean isUserNotContainsInArray = true;


    /**
     * Names the app branch chosen in the template step. It is reset to empty on every template
     * read, and an empty value sends nothing.
     */
    String messageFor = "";
    /**
     * Template text without the promotion. It is stored in the history entry next to the full sent
     * text.
     */
    String messageHistory = "";

    /**
     * Reset to false for every accepted notification. It lets the equal-minute case of the delay
     * check reply once.
     */
    boolean isZeroTimeMsgSend = false;
    /**
     * Sender name taken from the ticker text. It is compared with the user name of each history
     * entry and written into new history entries.
     */
    String messageUserName = "";
    /**
     * One of FACEBOOK, WHATSAPP, SKYPE, GMAIL or INSTAGRAM, chosen from the package name. It
     * selects which template branch runs when the templates arrive.
     */
    String notificationType = "";
    /**
     * Global promotion_message node, not scoped to the user id.
     */
    DatabaseReference promotionMessageDatabase;

    /**
     * Holds a dd-MM-yyyy string. It and the premium flag are read again for every posted
     * notification, so an expired trial or a purchase takes effect without a restart.
     */
    String tryalEndDate;
    boolean isPremiumUser;

    /**
     * Cleared and refilled on every promotion read.
     */
    List<PromotionMessageM> promotionMessageMS;

    /**
     * Message of the last promotion entry read. It stays null until a read finds at least one
     * entry.
     */
    String promotionMessage;

    /**
     * Reads the user id, trial end and premium flag, then binds the database references under that
     * user id. The trial end and premium flag are read again for every notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // All preference reads in this class use this same private REPLY_ANY_DATA file.
        SharedPreferences sharedPreferences = getSharedPreferences("REPLY_ANY_DATA", MODE_PRIVATE);
        String firebaseUserId = sharedPreferences.getString("USER_ID", "");

        isVerificationComplete = sharedPreferences.getBoolean("IS_VERIFICATION_COMPLETE", false);

        tryalEndDate = sharedPreferences.getString("TRYAL_END_DATE", null);

        isPremiumUser = sharedPreferences.getBoolean("IS_PREMIUM_USER", false);

        // Only this reference is shared by all users; the three below are scoped to the user id
        // read above.
        promotionMessageDatabase = FirebaseDatabase.getInstance().getReference("promotion_message");

        messageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(firebaseUserId);
        historyDatabase = FirebaseDatabase.getInstance().getReference("history").child(firebaseUserId);
        databaseSettings = FirebaseDatabase.getInstance().getReference("user_settings").child(firebaseUserId);

        // userMessageMS is declared at the end of the class. It must be created here, before any
        // template read calls clear on it.
        userMessageMS = new ArrayList<>();
        promotionMessageMS = new ArrayList<>();
    }

    /**
     * Runs for every posted notification, but handles only a non-ongoing one from the five listed
     * packages whose sort key is absent or "1". All work that can reply happens inside
     * extractWearNotification.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void onNotificationPosted(StatusBarNotification sbn) {

        // Used both for the package filter and to choose notificationType.
        String packageName = sbn.getPackageName();
        // A missing sort key is treated as "1", so notifications without a sort key pass the check
        // below.
        String group = sbn.getNotification().getSortKey() != null ? sbn.getNotification().getSortKey() : "1";

        // Any sort key other than "1" ends handling here.
        if (group.equals("1")) {

            // Any package outside these five returns without doing anything.
            if (packageName.equals("com.facebook.orca") || packageName.equals("com.whatsapp")
                    || packageName.equals("com.skype.raider") || packageName.equals("com.instagram.android")
                    || packageName.equals("com.google.android.gm")) {

                // Ongoing notifications are never answered.
                if (!sbn.isOngoing()) {

                    final NotificationWear notificationWear = new NotificationWear();

                    notificationWear.packageName = sbn.getPackageName();

                    try {
                        // The chain covers the same five packages as the filter above, so exactly
                        // one branch sets notificationType.
                        if (packageName.equals("com.facebook.orca")) {
                            notificationType = "FACEBOOK";
                        } else if (packageName.equals("com.whatsapp")) {
                            notificationType = "WHATSAPP";
                        } else if (packageName.equals("com.skype.raider")) {
                            notificationType = "SKYPE";
                        } else if (packageName.equals("com.google.android.gm")) {
                            notificationType = "GMAIL";
                        } else if (packageName.equals("com.instagram.android")) {
                            notificationType = "INSTAGRAM";
                        }

                        // The sender name is the ticker text up to the first ':', so "Sender:
                        // hello" gives "Sender". If the ticker is null, the exception is caught
                        // here and the notification is skipped, as its sender is unknown.
                        String messageAndName = sbn.getNotification().tickerText.toString();
                        sound = sbn.getNotification().sound;

                        // Only the first token is kept. For "A: hi: there" the sender is "A". A
                        // ticker with no ':' gives the whole text as the name. An empty ticker
                        // makes nextToken throw, which the catch below turns into a skip.
                        StringTokenizer st = new StringTokenizer(messageAndName, ":");
                        messageUserName = st.nextToken();
                        // Cleared for each new notification, so the equal-minute case can reply
                        // once more for it.
                        isZeroTimeMsgSend = false;
                        // Stored for the toast shown below.
                        context = getApplicationContext();

                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    try {

                        // Day precision only: the time of day is ignored in the trial check.
                        SimpleDateFormat sdformat = new SimpleDateFormat("dd-MM-yyyy");
                        tryalEndDate = getSharedPreferences("REPLY_ANY_DATA", MODE_PRIVATE).getString("TRYAL_END_DATE", null);
                        isPremiumUser = getSharedPreferences("REPLY_ANY_DATA", MODE_PRIVATE).getBoolean("IS_PREMIUM_USER", false);

                        currentDate = getCurrentDate();

                        // If TRYAL_END_DATE was never stored, parsing the null value throws. The
                        // catch below then drops the notification without replying or posting to
                        // EventBus.
                        Date d1 = sdformat.parse(currentDate);
                        Date d2 = sdformat.parse(tryalEndDate);

                        // A positive result means today is after the end date. The end day itself
                        // still counts as trial. With an end of 10-03-yyyy, a notification on
                        // 10-03 gives 0 and is handled, and one on 11-03 gives a positive result
                        // and needs premium.
                        if (d1.compareTo(d2) > 0) {
                            if (isPremiumUser) {
                                // extractWearNotification starts the asynchronous reply check and
                                // returns the wear data at once. That data is posted whether or
                                // not a reply is later sent.
                                EventBus.getDefault().post(extractWearNotification(sbn));
                            } else {
                                // Shown for every accepted notification while the trial has ended
                                // and the premium flag is false; no reply is attempted.
                                Toast.makeText(context, "Reply Any : You need to upgrade app.", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            EventBus.getDefault().post(extractWearNotification(sbn));
                        }
                    } catch (Exception e) {
                        // Any exception from parsing or from extractWearNotification's synchronous
                        // part ends handling of this notification.
                        e.printStackTrace();
                    }


                }
            }
        }
    }

    /**
     * Formats the current local time as dd-MM-yyyy, the same pattern the trial date is parsed
     * with, and prints the raw time to standard output.
     */
    public String getCurrentDate() {
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        String formattedDate = df.format(c.getTime());
        return formattedDate;
    }


    /**
     * Nothing is tracked per notification, so removal needs no cleanup here.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }


    /**
     * Builds the NotificationWear from the notification's wearable pages, extras, tag and content
     * intent. For each action with remote inputs, it also registers a one-time history read that
     * may send a reply. It returns before any of those reads complete, so the returned object says
     * nothing about whether a reply was sent.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private NotificationWear extractWearNotification(final StatusBarNotification sbn) {

        SharedPreferences sharedPreferences = getSharedPreferences("REPLY_ANY_DATA", MODE_PRIVATE);
        sharedPreferences.getString("USER_ID", null);

        sharedPreferences.getBoolean("IS_FACEBOOK_MESSAGE_CREATED", false);
        sharedPreferences.getBoolean("IS_SETTINGS_FB_ON", true);

        // Delay in minutes between automatic replies to the same sender, as a string, defaulting
        // to 15. "0" and "00" disable the delay.
        final String timeDuration = sharedPreferences.getString("TIME_DURATION", "15");

        final NotificationWear notificationWear = new NotificationWear();
        notificationWear.packageName = sbn.getPackageName();
        // Used only for its pages, copied into the result below.
        final NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(sbn.getNotification());
        // If the notification has no actions, this is null. The for-each below then throws, the
        // catch absorbs it, and the wear data is still returned without any reply check.
        Notification.Action[] actionsArray = sbn.getNotification().actions;

        try {

            // A separate history read is registered for every action that has remote inputs. A
            // notification with two such actions runs the whole decision twice.
            for (Notification.Action act : actionsArray) {

                if (act != null && act.getRemoteInputs() != null) {

                    // Given the package filter in onNotificationPosted, this check always passes
                    // for notifications that reach here.
                    if (sbn.getPackageName().contains("facebook") || sbn.getPackageName().contains("whatsapp")
                            || sbn.getPackageName().contains("skype") || sbn.getPackageName().equals("com.google.android.gm")
                            || sbn.getPackageName().contains("instagram")) {

                        // Decide once from the reply history whether this sender gets an automatic reply now
                        historyDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // Cleared so entries from an earlier read do not stay in the list.
                                historyList.clear();

                                // Now minus the repeat delay, fixed-width "yyyy-MM-dd HH:mm:ss", so
                                // the tokens below are zero-padded year, month, day, hour and minute.
                                // Example: "…-03-05 14:07:09" gives month "03", day "05", hour "14",
                                // minute "07".
                                String addDateTime = getAfterTime(-Integer.valueOf(timeDuration));
                                StringTokenizer addTokenizer = new StringTokenizer(addDateTime, " ");
                                String addDate = addTokenizer.nextToken();
                                String addTime = addTokenizer.nextToken();


                                StringTokenizer st = new StringTokenizer(addDate, "-");
                                String str1AddYear = st.nextToken();
                                String str1AddMonth = st.nextToken();
                                String str1AddDate = st.nextToken();

                                StringTokenizer sd = new StringTokenizer(addTime, ":");
                                String addHours = sd.nextToken();
                                String addMinutes = sd.nextToken();
                                // Seconds are dropped, so every comparison below works to the
                                // minute.
                                sd.nextToken();


                                // Loads every history entry of this user, across all five apps.
                                // Matching is by sender name alone.
                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                    HistoryM historyM = postSnapshot.getValue(HistoryM.class);
                                    historyList.add(historyM);
                                }

                                // After reversing, the first entry of the current sender found in
                                // the loop is the most recent reply to that sender.
                                Collections.reverse(historyList);

                                // Scans newest first. Entries of other senders are passed over.
                                // The first entry of this sender decides whether to reply and then
                                // ends the loop with break.
                                for (int i = 0; i < historyList.size(); i++) {
                                    HistoryM history = historyList.get(i);
                                    String userNameHistory = history.getUserName();
                                    String historyDate = history.getDate();

                                    String parsedHistoryDate = "";

                                    try {
                                        // Reads the format written at send time below ("MMM dd,
                                        // yyyy HH:mm a"). That format has no seconds, so the
                                        // reformatted seconds are always 00.
                                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm a");
                                        Date date = sdf.parse(historyDate);
                                        // Re-emits the date as day-month-year and a 24-hour time,
                                        // so the tokens below line up with the year, month, day,
                                        // hour and minute taken from the delayed now.
                                        SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy | HH:mm:ss");

                                        parsedHistoryDate = sdf2.format(date);


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Splits the date from the time at '|', trimming the spaces
                                    // around it.
                                    StringTokenizer stt = new StringTokenizer(parsedHistoryDate, "|");
                                    String dateStr = stt.nextToken().trim();
                                    String timeStr = stt.nextToken().trim();

                                    // Day comes first here, while the delayed-now tokens come year
                                    // first. Each pair below compares matching fields.
                                    StringTokenizer dateTokenizer = new StringTokenizer(dateStr, "-");
                                    String dd = dateTokenizer.nextToken().trim();
                                    String month = dateTokenizer.nextToken().trim();
                                    String yyyy = dateTokenizer.nextToken().trim();


                                    StringTokenizer hhToken = new StringTokenizer(timeStr, ":");
                                    String hh = hhToken.nextToken().trim();
                                    String mm = hhToken.nextToken().trim();
                                    hhToken.nextToken().trim();

                                    // An exact, case-sensitive match on the name taken from the
                                    // ticker text.
                                    if (userNameHistory.equals(messageUserName)) {

                                        // Integer.valueOf handles the zero-padded tokens, so "07"
                                        // parses as 7. The same holds for the month, day, hour and
                                        // minute differences below.
                                        int numberOfYearsDiff = Integer.valueOf(str1AddYear) - Integer.valueOf(yyyy);

                                        // With a zero delay, any earlier reply to this sender is
                                        // ignored and a reply is sent on every notification.
                                        if (!timeDuration.equals("0") && !timeDuration.equals("00")) {



                                            // Fields of now minus the delay are compared with the
                                            // last reply's, from largest to smallest. Equal fields
                                            // move to the next one. A later value of a differing
                                            // field means the delay has passed and replies at once.
                                            // Any other result stops the scan without replying.
                                            // Equality works on strings because both sides are
                                            // zero-padded.
                                            if (str1AddYear.equals(yyyy)) {

                                                int numberOfMonthsDiff = Integer.valueOf(str1AddMonth) - Integer.valueOf(month);

                                                if (str1AddMonth.equals(month)) {

                                                    int numberOfDaysDiff = Integer.valueOf(str1AddDate) - Integer.valueOf(dd);

                                                    if (str1AddDate.equals(dd)) {

                                                        int numberOfHoursDiff = Integer.valueOf(addHours) - Integer.valueOf(hh);

                                                        if (addHours.equals(hh)) {

                                                            int numberOfMinuteDiff = Integer.valueOf(addMinutes) - Integer.valueOf(mm);

                                                            // Reached only within the same hour, so only the
                                                            // minutes decide. Example: duration 15, last reply
                                                            // at 13:55. At 14:11 now minus the delay is 13:56,
                                                            // one minute later, and a reply is sent. At 14:10 it
                                                            // is 13:55, which replies once per notification. At
                                                            // 14:05 nothing is sent.
                                                            if (0 < numberOfMinuteDiff) {

                                                                isUserNotContainsInArray = false;
                                                                isNewNotificationComing = true;

                                                                sendReply(sbn, act.title.toString());
                                                                break;
                                                            } else if (numberOfMinuteDiff == 0 && !isZeroTimeMsgSend) {

                                                                isUserNotContainsInArray = false;
                                                                isZeroTimeMsgSend = true;

                                                                isNewNotificationComing = true;

                                                                sendReply(sbn, act.title.toString());
                                                                break;

                                                            } else {
                                                                // The delayed now is still before the last reply's
                                                                // minute, so the delay has not passed. The scan ends
                                                                // without replying.
                                                                isUserNotContainsInArray = false;
                                                                break;
                                                            }
                                                        } else if (numberOfHoursDiff > 0) {

                                                            // Reached only when the hours differ and the delayed
                                                            // hour is later, so the minutes are not checked.
                                                            // Delay 15, last reply 13:50, now 15:10: the delayed
                                                            // time is 14:55, hour 14 against 13, and a reply is
                                                            // sent.
                                                            isUserNotContainsInArray = false;

                                                            isNewNotificationComing = true;

                                                            sendReply(sbn, act.title.toString());
                                                            break;
                                                        } else {
                                                            // A delayed hour earlier than the last reply's means
                                                            // the delay has not passed: no reply.
                                                            isUserNotContainsInArray = false;
                                                            break;
                                                        }
                                                    } else if (numberOfDaysDiff > 0) {
                                                        // Reached when the days differ and the delayed day
                                                        // is later. Delay 15, last reply on day 05 at 23:58,
                                                        // now day 06 at 00:20: the delayed time is day 06 at
                                                        // 00:05, a day difference of 1, so a reply is sent.
                                                        isUserNotContainsInArray = false;
                                                        isNewNotificationComing = true;
                                                        sendReply(sbn, act.title.toString());
                                                        break;
                                                    } else {
                                                        // A delayed day earlier than the last reply's: no
                                                        // reply.
                                                        isUserNotContainsInArray = false;
                                                        break;
                                                    }
                                                } else if (numberOfMonthsDiff > 0) {
                                                    // Reached when the months differ and the delayed
                                                    // month is later; a reply is sent without checking
                                                    // day or time.
                                                    isUserNotContainsInArray = false;
                                                    isNewNotificationComing = true;
                                                    sendReply(sbn, act.title.toString());
                                                    break;
                                                } else {
                                                    // A delayed month earlier than the last reply's: no
                                                    // reply.
                                                    isUserNotContainsInArray = false;
                                                    break;
                                                }
                                            } else if (numberOfYearsDiff > 0) {
                                                // Reached when the years differ and the delayed year
                                                // is later; a reply is sent.
                                                isUserNotContainsInArray = false;
                                                isNewNotificationComing = true;
                                                sendReply(sbn, act.title.toString());
                                                break;
                                            } else {
                                                // A delayed year earlier than the last reply's: no
                                                // reply.
                                                isUserNotContainsInArray = false;
                                                break;
                                            }
                                        } else {
                                            // Zero-delay case: the newest entry of this sender
                                            // only confirms a known sender, and the reply is sent.
                                            isUserNotContainsInArray = false;
                                            isNewNotificationComing = true;
                                            sendReply(sbn, act.title.toString());
                                            break;
                                        }
                                    } else {
                                        // Another sender's entry; the scan continues with the next
                                        // older entry.
                                        isUserNotContainsInArray = true;
                                    }
                                }

                                // No entry of this sender stopped the scan. This happens with a
                                // first contact, or with an empty history when the flag was still
                                // true. The reply is sent through the same path.
                                if (isUserNotContainsInArray) {
                                    isNewNotificationComing = true;
                                    sendReply(sbn, act.title.toString());
                                }
                            }

                            // A failed or denied history read leaves this notification unanswered.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }

                }
            }
        } catch (Exception e) {
            // Catches only errors raised while registering the reads; exceptions inside the
            // callbacks happen later, outside this try.
            e.printStackTrace();
        }


        // Copied whether or not any reply action was found.
        List<android.app.Notification> pagesAll = wearableExtender.getPages();

        notificationWear.pages.addAll(pagesAll);

        // Extras, tag and content intent are passed along as the notification holds them.
        notificationWear.bundle = sbn.getNotification().extras;

        notificationWear.tag = sbn.getTag();

        notificationWear.pendingIntent = sbn.getNotification().contentIntent;

        return notificationWear;
    }

    /**
     * Converts a "MMM dd, yyyy hh:mm a" string to "dd-MMM-yyyy | hh:mm a". It uses the 12-hour hh
     * field, unlike the HH pattern of the history scan, and returns null when parsing fails.
     */
    public String parseDateToddMMyyyy(String time) {
        String inputPattern = "MMM dd, yyyy hh:mm a";
        String outputPattern = "dd-MMM-yyyy | hh:mm a";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);

        Date date = null;
        String str = null;

        try {
            date = inputFormat.parse(time);
            str = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Returns the current local time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentTimeStamp() {
        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTimeStamp = dateFormat.format(new Date()); // Find todays date

            return currentTimeStamp;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Returns the time min minutes from now in the same pattern as getCurrentTimeStamp. A negative
     * min gives a time in the past. The history scan splits this string on ' ', '-' and ':', so the
     * pattern must stay fixed-width.
     */
    public static String getAfterTime(int min) {
        // Calendar.add rolls over hours, days, months and years. So -15 at 00:05 on the first of a
        // month gives 23:50 on the last day of the previous month, and the history scan then
        // compares across that boundary.
        Calendar c = Calendar.getInstance();

        // Add the minutes in calendar
        c.add(Calendar.MINUTE, min);

        // prepare format to print
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // print the time after updating
        System.out.println(sdf.format(c.getTime()));

        return sdf.format(c.getTime());
    }

    /**
     * Walks the notification extras down to the "actions" list inside the
     * android.wearable.EXTENSIONS bundle and visits each action that has remote inputs. It returns
     * a fresh NotificationWear.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private NotificationWear extractOldWearNotification(StatusBarNotification sbn) {
        NotificationWear notificationWear = new NotificationWear();
        Bundle extras = sbn.getNotification().extras;

        for (String key : extras.keySet()) {
            Object value = extras.get(key);

            // Only the wearable extension bundle is opened; every other extra is skipped.
            if ("android.wearable.EXTENSIONS".equals(key)) {
                Bundle value2 = (Bundle) value;

                for (String key2 : value2.keySet()) {
                    Object value3 = value2.get(key2);
                    // Null keys or values inside the bundle are skipped.
                    if ((key2 == null) || (value3 == null)) {
                        continue;
                    } else if ("actions".equals(key2) && (value3 instanceof ArrayList<?>)) {

                        ArrayList<Notification.Action> newActions = new ArrayList<Notification.Action>();
                        newActions.addAll((ArrayList<Notification.Action>) value3);
                        for (Notification.Action action : newActions) {
                            if (action.getRemoteInputs() != null) {

                                action.getRemoteInputs();
                            }
                        }
                    }
                }
            }
        }
        return notificationWear;
    }

    /**
     * Finds the first action with remote inputs whose title contains actionTitle. Building the
     * ReplyIntentSender starts the reply immediately. Returns null when no action matches or the
     * notification has no actions array.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public ReplyIntentSender sendReply(StatusBarNotification sbn, String actionTitle) {

        Notification.Action[] actionsArray = sbn.getNotification().actions;

        // Walks the actions in order and picks the first action with remote inputs whose title
        // matches.
        for (Notification.Action act : actionsArray) {

            if (act != null && act.getRemoteInputs() != null) {

                // A substring test. If one action's title contains another's, the earlier action
                // in the array can be chosen for both.
                if (act.title.toString().contains(actionTitle)) {

                    if (act.getRemoteInputs() == null) {
                        continue;
                    }

                    // Creating the sender starts the settings, promotion and template reads that
                    // end in the send. The returned object is only a handle to the chosen action.
                    return new ReplyIntentSender(act);
                }
            }
        }
        return null;
    }

    /**
     * Wraps the chosen reply action. Being an inner class, its callbacks read the service's shared
     * fields, such as notificationType, messageUserName and isNewNotificationComing, when they
     * run, not when the sender was created.
     */
    public class ReplyIntentSender {
        public final Notification.Action action;

        /**
         * The action must have remote inputs, because the final step iterates them without a null
         * check.
         */
        public ReplyIntentSender(Notification.Action action) {
            this.action = action;
            Context context = getApplicationContext();
            // Sending begins inside the constructor, so every new instance triggers a full read
            // chain.
            ReplyIntentSender.this.sendNativeIntent(context, "Reply Any");
        }

        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        private boolean sendNativeIntent(Context c, final String response) {

            // Read again for each reply, so the user id and template flags follow the latest
            // stored values.
            SharedPreferences sharedPreferences = getSharedPreferences("REPLY_ANY_DATA", MODE_PRIVATE);
            final String firebaseUserId = sharedPreferences.getString("USER_ID", null);

            // Each flag chooses between the app's own template and the GENERAL template for that
            // app.
            final boolean isFbMessageCreated = sharedPreferences.getBoolean("IS_FACEBOOK_MESSAGE_CREATED", false);
            final boolean isWhatsappMessageCreated = sharedPreferences.getBoolean("IS_WHATSAPP_MESSAGE_CREATED", false);
            final boolean isSkypeMessageCreated = sharedPreferences.getBoolean("IS_SKYPE_MESSAGE_CREATED", false);
            final boolean isInstaMessageCreated = sharedPreferences.getBoolean("IS_INSTA_MESSAGE_CREATED", false);
            final boolean isGmailMessageCreated = sharedPreferences.getBoolean("IS_GMAIL_MESSAGE_CREATED", false);


            // The settings, the promotion and the templates are each read once per reply attempt.
            databaseSettings.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Cleared so every reply uses only the settings just read.
                    settingsMS.clear();

                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        SettingsM settingsM = postSnapshot.getValue(SettingsM.class);
                        settingsMS.add(settingsM);
                    }

                    // Maps each entry to its flag by setting name. Unknown names are ignored.
                    for (int i = 0; i < settingsMS.size(); i++) {
                        SettingsM settingsM = settingsMS.get(i);

                        if (settingsM.getSettingName().equals("call_setting")) {
                            isSettingsCallOn = settingsM.getSettingValue();
                        } else if (settingsM.getSettingName().equals("sms_setting")) {
                            isSettingsSmsOn = settingsM.getSettingValue();
                        } else if (settingsM.getSettingName().equals("whatsapp_setting")) {
                            isSettingsWhatsappOn = settingsM.getSettingValue();
                        } else if (settingsM.getSettingName().equals("facebook_setting")) {
                            isSettingsFbOn = settingsM.getSettingValue();
                        } else if (settingsM.getSettingName().equals("insta_setting")) {
                            isSettingsInstaOn = settingsM.getSettingValue();
                        } else if (settingsM.getSettingName().equals("skype_setting")) {
                            isSettingsSkypeOn = settingsM.getSettingValue();
                        } else if (settingsM.getSettingName().equals("gmail_setting")) {
                            isSettingsGmailOn = settingsM.getSettingValue();
                        }
                    }

                    // Registered only after the settings are in, so the template step below sees
                    // fresh setting flags.
                    promotionMessageDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            // Cleared so a removed promotion is not counted from an earlier read.
                            promotionMessageMS.clear();

                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                PromotionMessageM promotionMessageM = postSnapshot.getValue(PromotionMessageM.class);
                                promotionMessageMS.add(promotionMessageM);
                            }


                            // Only the last promotion entry is kept. With no entries, promotionMessage
                            // keeps its earlier value.
                            for (int i = 0; i < promotionMessageMS.size(); i++) {
                                PromotionMessageM promotionMessageM = promotionMessageMS.get(i);
                                promotionMessage = promotionMessageM.getMessage();
                            }


                            // Loads the user's templates. The send branches below run once.
                            messageDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    // With messageFor cleared, an app whose setting is off ends
                                    // with no send branch chosen.
                                    userMessageMS.clear();
                                    messageFor = "";

                                    // Stays empty when no template matches. It is then written as
                                    // the message id of the history entry.
                                    String messageIdActual = "";


                                    List<UserMessageContacts> users = new ArrayList<>();

                                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                        HomeMessageM homeMessageM = postSnapshot.getValue(HomeMessageM.class);
                                        userMessageMS.add(homeMessageM);
                                    }

                                    // Takes the first template of the required type in snapshot
                                    // order; break stops the search there.
                                    for (int i = 0; i < userMessageMS.size(); i++) {
                                        HomeMessageM homeMessageM = userMessageMS.get(i);
                                        String type = homeMessageM.getMessageType();

                                        // Each of the five branches has the same shape: setting
                                        // flag, then the app-specific or GENERAL template, then
                                        // the text with the promotion appended.
                                        if (notificationType.equals("FACEBOOK")) {

                                            if (isSettingsFbOn) {

                                                // messageFor is set before a template is found. If
                                                // none matches, the send step still runs with the
                                                // text and on flag left from an earlier read, which
                                                // start as empty and false.
                                                messageFor = "facebook";

                                                // With an app-specific template created, only a
                                                // template of type FACEBOOK is accepted; otherwise
                                                // only GENERAL.
                                                if (isFbMessageCreated) {
                                                    if (type.equals("FACEBOOK")) {
                                                        facebookMsg = homeMessageM.getMessage();
                                                        isFacebookMsgOn = homeMessageM.getIsOn();
                                                        messageIdActual = homeMessageM.getMessageId();
                                                        users = homeMessageM.getUserMessageContacts();


                                                        // The plain template is kept before the promotion is
                                                        // appended, so history gets both texts.
                                                        messageHistory = facebookMsg;

                                                        // A template "Busy now" with promotion "P" becomes
                                                        // "Busy now\n\nP".
                                                        facebookMsg = facebookMsg + "\n\n" + promotionMessage;

                                                        break;
                                                    }
                                                } else {
                                                    // The GENERAL branch leaves users as the empty list.
                                                    // Only app-specific templates supply contacts. The
                                                    // other four apps follow the same rule.
                                                    if (type.equals("GENERAL")) {
                                                        facebookMsg = homeMessageM.getMessage();
                                                        isFacebookMsgOn = homeMessageM.getIsOn();
                                                        messageIdActual = homeMessageM.getMessageId();


                                                        messageHistory = facebookMsg;

                                                        facebookMsg = facebookMsg + "\n\n" + promotionMessage;

                                                        break;
                                                    }
                                                }
                                            }
                                        } else if (notificationType.equals("WHATSAPP")) {

                                            // Same selection as the Facebook branch, using the
                                            // WhatsApp setting, flag and template type.
                                            if (isSettingsWhatsappOn) {

                                                // Set even if no WhatsApp or GENERAL template
                                                // matches below.
                                                messageFor = "whatsapp";

                                                if (isWhatsappMessageCreated) {
                                                    if (type.equals("WHATSAPP")) {
                                                        whatsappMsg = homeMessageM.getMessage();
                                                        isWhatsappMsgOn = homeMessageM.getIsOn();
                                                        messageIdActual = homeMessageM.getMessageId();
                                                        users = homeMessageM.getUserMessageContacts();

                                                        messageHistory = whatsappMsg;

                                                        whatsappMsg = whatsappMsg + "\n\n" + promotionMessage;

                                                        break;
                                                    }
                                                } else {

                                                    // Without an app-specific WhatsApp template, the
                                                    // first GENERAL template is used.
                                                    if (type.equals("GENERAL")) {
                                                        whatsappMsg = homeMessageM.getMessage();
                                                        isWhatsappMsgOn = homeMessageM.getIsOn();
                                                        messageIdActual = homeMessageM.getMessageId();

                                                        messageHistory = whatsappMsg;

                                                        whatsappMsg = whatsappMsg + "\n\n" + promotionMessage;

                                                        break;
                                                    }
                                                }
                                            }
                                        } else if (notificationType.equals("SKYPE")) {

                                            // Same selection using the Skype setting, flag and
                                            // template type.
                                            if (isSettingsSkypeOn) {

                                                messageFor = "skype";

                                                if (isSkypeMessageCreated) {
                                                    if (type.equals("SKYPE")) {
                                                        skypeMsg = homeMessageM.getMessage();
                                                        isSkypeMsgOn = homeMessageM.getIsOn();
                                                        messageIdActual = homeMessageM.getMessageId();
                                                        users = homeMessageM.getUserMessageContacts();

                                                        messageHistory = skypeMsg;

                                                        skypeMsg = skypeMsg + "\n\n" + promotionMessage;
                                                        break;
                                                    }
                                                } else {
                                                    if (type.equals("GENERAL")) {
                                                        skypeMsg = homeMessageM.getMessage();
                                                        isSkypeMsgOn = homeMessageM.getIsOn();
                                                        messageIdActual = homeMessageM.getMessageId();

                                                        messageHistory = skypeMsg;

                                                        skypeMsg = skypeMsg + "\n\n" + promotionMessage;

                                                        break;
                                                    }
                                                }
                                            }
                                        } else if (notificationType.equals("INSTAGRAM")) {

                                            // Same selection using the Instagram setting, flag and
                                            // template type.
                                            if (isSettingsInstaOn) {

                                                messageFor = "instagram";

                                                if (isInstaMessageCreated) {
                                                    if (type.equals("INSTAGRAM")) {
                                                        instaMsg = homeMessageM.getMessage();
                                                        isInstaMsgOn = homeMessageM.getIsOn();
                                                        messageIdActual = homeMessageM.getMessageId();
                                                        users = homeMessageM.getUserMessageContacts();

                                                        messageHistory = instaMsg;

                                                        instaMsg = instaMsg + "\n\n" + promotionMessage;
                                                        break;
                                                    }
                                                } else {
                                                    if (type.equals("GENERAL")) {
                                                        instaMsg = homeMessageM.getMessage();
                                                        isInstaMsgOn = homeMessageM.getIsOn();
                                                        messageIdActual = homeMessageM.getMessageId();


                                                        messageHistory = instaMsg;

                                                        instaMsg = instaMsg + "\n\n" + promotionMessage;

                                                        break;
                                                    }
                                                }
                                            }
                                        } else if (notificationType.equals("GMAIL")) {

                                            // Same selection using the Gmail setting, flag and
                                            // template type.
                                            if (isSettingsGmailOn) {

                                                messageFor = "gmail";

                                                if (isGmailMessageCreated) {
                                                    if (type.equals("GMAIL")) {
                                                        gmailMsg = homeMessageM.getMessage();
                                                        isGmailMsgOn = homeMessageM.getIsOn();
                                                        messageIdActual = homeMessageM.getMessageId();
                                                        users = homeMessageM.getUserMessageContacts();

                                                        messageHistory = gmailMsg;

                                                        gmailMsg = gmailMsg + "\n\n" + promotionMessage;
                                                        break;
                                                    }
                                                } else {
                                                    if (type.equals("GENERAL")) {
                                                        gmailMsg = homeMessageM.getMessage();
                                                        isGmailMsgOn = homeMessageM.getIsOn();
                                                        messageIdActual = homeMessageM.getMessageId();

                                                        messageHistory = gmailMsg;

                                                        gmailMsg = gmailMsg + "\n\n" + promotionMessage;

                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }


                                    // messageFor is reset above and set only when the app setting is
                                    // on, so with the setting off no branch here sends anything.
                                    if (messageFor.equals("facebook")) {

                                        // Of the five branches, only Facebook also requires the
                                        // notification to have had a sound.
                                        if (sound != null && isSettingsFbOn) {
                                            // A template switched off sends nothing. The else
                                            // branch also clears the pending reply.
                                            if (isFacebookMsgOn) {
                                                // Set only by the history decision, so a reply goes
                                                // out only after that check allowed it.
                                                if (isNewNotificationComing) {
                                                    // Sends once for each remote input of the action.
                                                    // Each send uses the same text and writes its own
                                                    // history entry.
                                                    for (RemoteInput remoteInput : action.getRemoteInputs()) {
                                                        Intent localIntent = new Intent();
                                                        Bundle localBundle = new Bundle();
                                                        localBundle.putCharSequence(
                                                                remoteInput.getResultKey(),
                                                                facebookMsg
                                                        );
                                                        // Attaches the bundle as the remote input results,
                                                        // which the receiving app reads as the typed reply
                                                        // text.
                                                        RemoteInput.addResultsToIntent(action.getRemoteInputs(), localIntent, localBundle);
                                                        try {
                                                            // Cleared before sending: the pending reply for
                                                            // this notification is used up.
                                                            isNewNotificationComing = false;
                                                            // Fires the app's reply intent with the filled-in
                                                            // intent. A cancelled PendingIntent throws, and the
                                                            // catch below then skips the history write.
                                                            action.actionIntent.send(getApplicationContext(), 0, localIntent);

                                                            // Written in the same pattern the history scan
                                                            // parses. Minute precision is all the delay check
                                                            // can use.
                                                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm a");
                                                            String date = sdf.format(Calendar.getInstance().getTime());
                                                            // A push key sorts after earlier keys, which keeps
                                                            // the reversed history list newest first.
                                                            String historyKey = historyDatabase.push().getKey();
                                                            HistoryM historyM = new HistoryM(historyKey, messageIdActual, firebaseUserId, "", "", messageUserName, facebookMsg, date, "FACEBOOK", messageHistory);
                                                            // The write is not awaited. A notification from the
                                                            // same sender that is checked before it lands will
                                                            // not see this reply.
                                                            historyDatabase.child(historyKey).setValue(historyM);

                                                        } catch (Exception ae) {
                                                            ae.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } else {
                                                // A disabled template uses up the pending reply, so
                                                // it cannot be sent by a later chain.
                                                isNewNotificationComing = false;
                                            }

                                        }
                                    } else if (messageFor.equals("whatsapp")) {

                                        // Unlike Facebook, WhatsApp and the remaining apps do not
                                        // require a notification sound.
                                        if (isSettingsWhatsappOn) {
                                            if (isWhatsappMsgOn) {
                                                if (isNewNotificationComing) {
                                                    for (RemoteInput remoteInput : action.getRemoteInputs()) {
                                                        Intent localIntent = new Intent();
                                                        Bundle localBundle = new Bundle();
                                                        localBundle.putCharSequence(
                                                                remoteInput.getResultKey(),
                                                                whatsappMsg

                                                        );
                                                        RemoteInput.addResultsToIntent(action.getRemoteInputs(), localIntent, localBundle);
                                                        try {
                                                            // Cleared before the send, as in the Facebook
                                                            // branch, so the pending reply is used up.
                                                            isNewNotificationComing = false;
                                                            action.actionIntent.send(getApplicationContext(), 0, localIntent);

                                                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm a");
                                                            String date = sdf.format(Calendar.getInstance().getTime());
                                                            String historyKey = historyDatabase.push().getKey();
                                                            HistoryM historyM = new HistoryM(historyKey, messageIdActual, firebaseUserId, "", "", messageUserName, whatsappMsg, date, "WHATSAPP", messageHistory);
                                                            historyDatabase.child(historyKey).setValue(historyM);

                                                        } catch (Exception ae) {
                                                            ae.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Clears the pending reply when the WhatsApp
                                                // template is off.
                                                isNewNotificationComing = false;
                                            }
                                        }
                                    } else if (messageFor.equals("skype")) {

                                        // Same send steps as above, with the Skype text and
                                        // history type.
                                        if (isSettingsSkypeOn) {
                                            if (isSkypeMsgOn) {
                                                if (isNewNotificationComing) {
                                                    for (RemoteInput remoteInput : action.getRemoteInputs()) {
                                                        Intent localIntent = new Intent();
                                                        Bundle localBundle = new Bundle();
                                                        localBundle.putCharSequence(
                                                                remoteInput.getResultKey(),
                                                                skypeMsg
                                                        );
                                                        RemoteInput.addResultsToIntent(action.getRemoteInputs(), localIntent, localBundle);
                                                        try {
                                                            isNewNotificationComing = false;
                                                            action.actionIntent.send(getApplicationContext(), 0, localIntent);

                                                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm a");
                                                            String date = sdf.format(Calendar.getInstance().getTime());
                                                            String historyKey = historyDatabase.push().getKey();
                                                            HistoryM historyM = new HistoryM(historyKey, messageIdActual, firebaseUserId, "", "", messageUserName, skypeMsg, date, "SKYPE", messageHistory);
                                                            historyDatabase.child(historyKey).setValue(historyM);


                                                        } catch (Exception ae) {
                                                            ae.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } else {
                                                isNewNotificationComing = false;
                                            }
                                        }
                                    } else if (messageFor.equals("instagram")) {

                                        // Same send steps as above, with the Instagram text and
                                        // history type.
                                        if (isSettingsInstaOn) {
                                            if (isInstaMsgOn) {
                                                if (isNewNotificationComing) {
                                                    for (RemoteInput remoteInput : action.getRemoteInputs()) {
                                                        Intent localIntent = new Intent();
                                                        Bundle localBundle = new Bundle();
                                                        localBundle.putCharSequence(
                                                                remoteInput.getResultKey(),
                                                                instaMsg
                                                        );
                                                        RemoteInput.addResultsToIntent(action.getRemoteInputs(), localIntent, localBundle);
                                                        try {
                                                            isNewNotificationComing = false;
                                                            action.actionIntent.send(getApplicationContext(), 0, localIntent);

                                                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm a");
                                                            String date = sdf.format(Calendar.getInstance().getTime());
                                                            String historyKey = historyDatabase.push().getKey();
                                                            HistoryM historyM = new HistoryM(historyKey, messageIdActual, firebaseUserId, "", "", messageUserName, instaMsg, date, "INSTAGRAM", messageHistory);
                                                            historyDatabase.child(historyKey).setValue(historyM);


                                                        } catch (Exception ae) {
                                                            ae.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } else {
                                                isNewNotificationComing = false;
                                            }
                                        }
                                    } else if (messageFor.equals("gmail")) {

                                        // Same send steps as above, with the Gmail text and
                                        // history type.
                                        if (isSettingsGmailOn) {

                                            if (isGmailMsgOn) {
                                                if (isNewNotificationComing) {
                                                    for (RemoteInput remoteInput : action.getRemoteInputs()) {
                                                        Intent localIntent = new Intent();
                                                        Bundle localBundle = new Bundle();
                                                        localBundle.putCharSequence(
                                                                remoteInput.getResultKey(),
                                                                gmailMsg
                                                        );
                                                        RemoteInput.addResultsToIntent(action.getRemoteInputs(), localIntent, localBundle);
                                                        try {
                                                            isNewNotificationComing = false;
                                                            action.actionIntent.send(getApplicationContext(), 0, localIntent);

                                                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm a");
                                                            String date = sdf.format(Calendar.getInstance().getTime());
                                                            String historyKey = historyDatabase.push().getKey();
                                                            HistoryM historyM = new HistoryM(historyKey, messageIdActual, firebaseUserId, "", "", messageUserName, gmailMsg, date, "GMAIL", messageHistory);
                                                            historyDatabase.child(historyKey).setValue(historyM);


                                                        } catch (Exception ae) {
                                                            ae.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } else {
                                                isNewNotificationComing = false;
                                            }
                                        }
                                    }


                                }

                                // A failed template read ends the chain without sending.
                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });

                        }

                        // A failed promotion read ends the chain before the templates are read.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });


                }

                // A failed settings read ends the chain at its first step.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // Always false, before any of the reads above has finished; the result carries no send
            // status.
            return false;
        }

    }

    /**
     * Sets the start and end time on the first contact whose number equals contact. It then
     * overwrites the whole messages/userName/messageId node with a HomeMessageM built from the
     * arguments. userName is used as the key under messages, the level that onCreate keys by the
     * stored user id.
     */
    public void updateContactTime(String userName, String messageId, String message, String messageType, String contact, List<UserMessageContacts> users, String startTime, String endTime, boolean isAllContacts) {

        // With no matching number, the list is written back unchanged.
        for (int i = 0; i < users.size(); i++) {
            UserMessageContacts userMessageContacts = users.get(i);
            String selectedContactNumber = userMessageContacts.getContactNumber();

            // Exact string match on the contact number; only the first match is updated.
            if (contact.equals(selectedContactNumber)) {
                userMessageContacts.setStartTime(startTime);
                userMessageContacts.setEndTime(endTime);

                break;
            }
        }

        // A fresh reference is built here rather than reusing messageDatabase.
        DatabaseReference messageDatabase2 = FirebaseDatabase.getInstance().getReference("messages").child(userName).child(messageId);

        // Keeps only the text before the first newline, which drops an appended promotion. "Busy
        // now\n\nP" is stored as "Busy now".
        if (message.contains("\n")) {
            int newlineIndex = message.indexOf("\n");
            message = message.substring(0, newlineIndex);
        }
        HomeMessageM messageM = new HomeMessageM(userName, messageId, message, messageType, isAllContacts, users);
        // setValue replaces the whole node, so fields not passed to the constructor are not kept.
        messageDatabase2.setValue(messageM);

    }

    /**
     * Templates of this user, created in onCreate and cleared and refilled on each template read.
     */
    List<HomeMessageM> userMessageMS;
}
