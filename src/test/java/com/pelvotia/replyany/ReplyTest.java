/*
 * Tests how the app answers a missed call, an incoming SMS and a messaging-app notification,
 * driving the real receivers and services from the outside. Each test types messages through Home
 * and the compose screens, then imitates the system: phone-state and SMS broadcasts go through
 * receive, the service those broadcasts start is run by runCallService, and notifications are
 * handed straight to the listener by post. Outgoing SMS are read back from the shadow SmsManager
 * and cleared on each read, and notification replies are read from the REPLY broadcasts. The
 * callService controller is kept across starts within a test.
 */
package com.pelvotia.replyany;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.google.firebase.database.FirebaseDatabase;
import com.pelvotia.replyany.Models.HistoryM;
import com.pelvotia.replyany.Models.HomeMessageM;
import com.pelvotia.replyany.Models.PromotionMessageM;
import com.pelvotia.replyany.Models.UserMessageContacts;
import com.pelvotia.replyany.Support.CallService;
import com.pelvotia.replyany.Support.NLServiceClassNew41;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The replies to a missed call, an SMS and a messaging-app notification, and the rules they rest on. */
public class ReplyTest extends Host {

    /**
     * ANNA and BEN are the contacts' numbers with the spaces removed, as the app stores them;
     * STRANGER matches no contact.
     */
    static final String ANNA = "+919876500001", BEN = "+919876500002", STRANGER = "+919999900000";
    /**
     * SMS replies carry the promotion after three line breaks (PROMO); notification replies carry
     * it after two, so those tests spell it out.
     */
    static final String PROMO = "\n\n\nSent by ReplyAny", WHATSAPP = "com.whatsapp", GMAIL = "com.google.android.gm";

    /**
     * Built on the first start and reused, so every later start command reaches the same service
     * instance.
     */
    private ServiceController<CallService> callService;
    private Activity home;

    /**
     * Every test starts signed in with two contacts and one promotion text; the promotion is what
     * PROMO expects at the end of each reply.
     */
    @Before
    public void signedInWithPromotion() {
        // The phone's SMS service, which SmsManager asks for the subscription before it splits a text.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public int getPreferredSmsSubscription() {
                return 1;
            }

            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        contact("Anna", "+91 98765 00001");
        contact("Ben", "+91 98765 00002");
        home = signIn();
        // Pushed after signIn, and the idle lets the app's database listeners deliver it before
        // any reply is built.
        FirebaseDatabase.getInstance().getReference("promotion_message").push().setValue(new PromotionMessageM("Sent by ReplyAny"));
        idle();
    }

    @Test
    public void missedCallFromAContactGetsTheirCallTextAndAHistoryEntry() {
        newMessage(R.id.rel_call, "In a meeting", "Anna");
        missedCall(ANNA);
        // Anna is on the CALL message, so she gets its text rather than the GENERAL one.
        assertEquals(ANNA + ": In a meeting" + PROMO, sentSms());
        HistoryM entry = history().get(0);
        assertEquals("Anna CALL In a meeting" + PROMO, entry.getUserName() + " " + entry.getHistoryType() + " " + entry.getMessage());
    }

    @Test
    public void everyoneElseGetsTheGeneralText() {
        newMessage(R.id.rel_call, "In a meeting", "Anna");
        // Ben is not on the CALL message and the stranger is no contact; both fall back to the
        // app's default general text.
        String general = app.getString(R.string.default_general_message) + PROMO;
        missedCall(BEN);
        assertEquals(BEN + ": " + general, sentSms());
        missedCall(STRANGER);
        assertEquals(STRANGER + ": " + general, sentSms());
        assertEquals(general, history().get(1).getMessage());
    }

    @Test
    public void answeredCallGetsNoReply() {
        newMessage(R.id.rel_call, "In a meeting", "Anna");
        // Ringing, then off-hook, then idle is an answered call; the assertion expects no reply.
        receive(callState(TelephonyManager.EXTRA_STATE_RINGING, ANNA));
        receive(callState(TelephonyManager.EXTRA_STATE_OFFHOOK, ANNA));
        receive(callState(TelephonyManager.EXTRA_STATE_IDLE, ANNA));
        runCallService();
        assertNull(sentSms());
    }

    @Test
    public void smsFromAContactGetsTheirSmsText() {
        newMessage(R.id.rel_sms, "Driving, will text back", "Anna");
        receive(sms(ANNA));
        runCallService();
        assertEquals(ANNA + ": Driving, will text back" + PROMO, sentSms());
        assertEquals("SMS", history().get(0).getHistoryType());
    }

    @Test
    public void secondCallInsideTheRepeatDelayGetsNoSecondSms() {
        // Both contacts share one CALL message; the repeat delay still applies to each contact on
        // its own, so Ben is answered right after Anna.
        newMessage(R.id.rel_call, "In a meeting", "Anna", "Ben");
        missedCall(ANNA);
        assertEquals(ANNA + ": In a meeting" + PROMO, sentSms());
        missedCall(ANNA);
        assertNull(sentSms());
        missedCall(BEN);
        assertEquals(BEN + ": In a meeting" + PROMO, sentSms());
        assertEquals(2, history().size());
    }

    @Test
    public void afterTheTrialOnlyPremiumUsersGetReplies() {
        newMessage(R.id.rel_call, "In a meeting", "Anna");
        NLServiceClassNew41 listener = Robolectric.buildService(NLServiceClassNew41.class).create().get();
        // A past trial end date; from here the missed call gives the upgrade toast and the
        // notification gets no reply.
        prefs().edit().putString("TRYAL_END_DATE", "01-01-2020").commit();
        missedCall(ANNA);
        assertEquals("Reply Any : You need to upgrade app.", ShadowToast.getTextOfLatestToast());
        assertNull(sentSms());
        assertNull(post(listener, WHATSAPP, "Ben"));

        // The activity result that Home handles as a completed upgrade; after it, both the SMS and
        // the notification reply go out.
        shadowOf(home).callOnActivityResult(10001, Activity.RESULT_OK, null);
        idle();
        missedCall(ANNA);
        assertEquals(ANNA + ": In a meeting" + PROMO, sentSms());
        assertEquals("Ben: " + app.getString(R.string.default_general_message) + "\n\nSent by ReplyAny", post(listener, WHATSAPP, "Ben"));
    }

    @Test
    public void switchedOffCallAndSmsRepliesSendNothing() {
        newMessage(R.id.rel_call, "In a meeting", "Anna");
        newMessage(R.id.rel_sms, "Driving", "Anna");
        click(home, R.id.rel_settings);
        // The SMS comes in while SMS replies are on; they are switched off before the service answers.
        receive(sms(ANNA));
        // The switch is flipped after the SMS arrives but before runCallService, so the assertion
        // shows the switch is read when the service answers.
        click(home, R.id.switch_sms);
        runCallService();
        assertNull(sentSms());

        click(home, R.id.switch_call);
        missedCall(ANNA);
        assertNull(sentSms());
        // No history entry is written for the switched-off replies.
        assertEquals(0, history().size());
    }

    @Test
    public void notificationGetsTheAppTextOnceInsideTheRepeatDelay() {
        newMessage(R.id.rel_whatsapp, "Busy, will reply soon");
        NLServiceClassNew41 listener = Robolectric.buildService(NLServiceClassNew41.class).create().get();
        assertEquals("Anna: Busy, will reply soon\n\nSent by ReplyAny", post(listener, WHATSAPP, "Anna"));
        HistoryM entry = history().get(0);
        assertEquals("Anna WHATSAPP", entry.getUserName() + " " + entry.getHistoryType());
        // Same sender, same app, inside the default repeat delay: the assertion expects no second
        // reply and no second history entry.
        assertNull(post(listener, WHATSAPP, "Anna"));
        assertEquals(1, history().size());
    }

    @Test
    public void eachAppAnswersWithItsOwnTextUntilItsSwitchIsOff() {
        newMessage(R.id.rel_gmail, "Away from mail");
        NLServiceClassNew41 listener = Robolectric.buildService(NLServiceClassNew41.class).create().get();
        assertEquals("Anna: Away from mail\n\nSent by ReplyAny", post(listener, GMAIL, "Anna"));
        click(home, R.id.rel_settings);
        click(home, R.id.switch_gmail);
        assertNull(post(listener, GMAIL, "Ben"));
    }

    @Test
    public void repeatDelayCountsTheMinutesSinceTheLastReplyAndTheTextKeepsItsLines() {
        String text = "In a meeting\nI'll call you at 5", user = prefs().getString("USER_ID", null);
        // Repeat delay of 60 minutes for this test.
        prefs().edit().putString("TIME_DURATION", "60").commit();
        newMessage(R.id.rel_call, text, "Anna");
        missedCall(ANNA);
        assertEquals(ANNA + ": " + text + PROMO, sentSms());
        // Anna's last reply put 60, then 61 minutes back: an earlier hour both times, but only 61 is past the delay.
        for (int minutes = 60; minutes <= 61; minutes++) {
            // The entry at index 1 is taken as the CALL message written by newMessage; its first
            // contact is Anna.
            HomeMessageM call = read("messages/" + user, HomeMessageM.class).get(1);
            Calendar at = Calendar.getInstance();
            at.add(Calendar.MINUTE, -minutes);
            // Anna's last-reply time moves back by the loop's minutes; the whole message is then
            // written back so the app reads the changed time.
            call.getUserMessageContacts().get(0).setStartTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(at.getTime()));
            FirebaseDatabase.getInstance().getReference("messages/" + user + "/" + call.getMessageId()).setValue(call);
            missedCall(ANNA);
            assertEquals(minutes == 60 ? null : ANNA + ": " + text + PROMO, sentSms());
        }
    }

    @Test
    public void strangersGetTheGeneralTextWhenAnotherEntryComesFirst() {
        // The CALL entry below is written straight to the database under key "-0", skipping the
        // compose screens.
        String user = prefs().getString("USER_ID", null);
        // A CALL entry whose key sorts before GENERAL's, as a push from a phone whose clock ran behind gives.
        FirebaseDatabase.getInstance().getReference("messages/" + user + "/-0").setValue(new HomeMessageM(user, "-0", "In a meeting", "CALL", true,
                Collections.singletonList(new UserMessageContacts("Anna", ANNA, null, "1970-01-01 01:01:01", "1970-01-01 01:01:01", true, false))));
        missedCall(STRANGER);
        // If the app took the first entry instead of the GENERAL one, the stranger would get the
        // CALL text and the assertion would fail.
        assertEquals(STRANGER + ": " + app.getString(R.string.default_general_message) + PROMO, sentSms());
    }

    @Test
    public void answeredCallStaysUnansweredWhenMessagesChangeLater() {
        missedCall(STRANGER);
        // Clears the stranger's reply so the null check below sees only what is sent later.
        sentSms();
        receive(callState(TelephonyManager.EXTRA_STATE_RINGING, BEN));
        receive(callState(TelephonyManager.EXTRA_STATE_OFFHOOK, BEN));
        receive(callState(TelephonyManager.EXTRA_STATE_IDLE, BEN));
        // The first reply pass is long over; a message added now must not start another one.
        newMessage(R.id.rel_sms, "Driving", "Anna");
        // Longer than the service's 5 s send delay, so any reply a later start set off would
        // already have been sent.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(sentSms());
    }

    @Test
    public void repeatDelayCountsTheMinutesSinceTheLastReplyAcrossTheHour() {
        newMessage(R.id.rel_whatsapp, "Busy, will reply soon");
        NLServiceClassNew41 listener = Robolectric.buildService(NLServiceClassNew41.class).create().get();
        prefs().edit().putString("TIME_DURATION", "60").commit();
        // The last reply to Anna was at hh:59 of the hour before (or now, in an hour's last minute).
        Calendar last = Calendar.getInstance();
        // Calendar is lenient, so minute -1 rolls back into the hour before: at 10:20 this gives
        // 09:59, 21 minutes back and inside the 60-minute delay.
        if (last.get(Calendar.MINUTE) < 59) last.set(Calendar.MINUTE, -1);
        String date = new SimpleDateFormat("MMM dd, yyyy HH:mm a").format(last.getTime());
        // A history entry written directly under the user's node gives the time of the last
        // WhatsApp reply to Anna.
        FirebaseDatabase.getInstance().getReference("history/" + prefs().getString("USER_ID", null)).push()
                .setValue(new HistoryM(null, null, null, "", "", "Anna", "Busy", date, "WHATSAPP", "Busy"));
        assertNull(post(listener, WHATSAPP, "Anna"));
    }

    @Test
    public void switchedOffAppsAndLaterChangesStartNoReply() {
        newMessage(R.id.rel_whatsapp, "Busy, will reply soon");
        newMessage(R.id.rel_call, "In a meeting", "Anna");
        NLServiceClassNew41 listener = Robolectric.buildService(NLServiceClassNew41.class).create().get();
        assertEquals("Anna: Busy, will reply soon\n\nSent by ReplyAny", post(listener, WHATSAPP, "Anna"));
        click(home, R.id.rel_settings);
        click(home, R.id.switch_gmail);
        // Gmail replies are off: not even the WhatsApp text goes out there.
        assertNull(post(listener, GMAIL, "Ben"));
        click(home, R.id.switch_gmail);
        // A later history entry (the missed call's) and a new promotion start no reply to earlier notifications.
        missedCall(ANNA);
        assertNull(post(listener, WHATSAPP, "Anna"));
        FirebaseDatabase.getInstance().getReference("promotion_message").push().setValue(new PromotionMessageM("New offer"));
        idle();
        // Only the two replies above are in history: the WhatsApp one and Anna's missed call.
        assertEquals(2, history().size());
    }

    // --- the user's steps ---

    /** A new message typed on AddNewMessageActivity, opened from Home's channel button, for the given contacts. */
    private void newMessage(int channel, String text, String... contacts) {
        // Home's channel button is clicked directly, with no plus button first.
        click(home, channel);
        Activity add = next(home);
        type(add, R.id.et_type_message, text);
        click(add, R.id.tv_next);
        // App channels have no contact picker; the message is saved when Next is pressed.
        if (contacts.length == 0) return;
        Activity select = next(add);
        RecyclerView list = select.findViewById(R.id.recycler_contact_list);
        // The list must be measured and laid out, or it has no child rows to search.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (String name : contacts) {
            for (int i = 0; i < list.getChildCount(); i++) {
                // Names are matched exactly against the name view; every row with that name is
                // tapped.
                if (((TextView) list.getChildAt(i).findViewById(R.id.tv_contact_name)).getText().toString().equals(name)) {
                    list.getChildAt(i).performClick();
                }
            }
        }
        click(select, R.id.tv_next);
    }

    // --- the host's part: broadcasts, the started service, notifications ---

    private void missedCall(String number) {
        // Ringing straight to idle, with no off-hook between, is what the receiver treats as a
        // missed call.
        receive(callState(TelephonyManager.EXTRA_STATE_RINGING, number));
        receive(callState(TelephonyManager.EXTRA_STATE_IDLE, number));
        runCallService();
    }

    private static Intent callState(String state, String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    private void receive(Intent broadcast) {
        // The idle runs the registered receivers, which may start CallService.
        app.sendBroadcast(broadcast);
        idle();
    }

    /** Runs the service the receiver started, as Android would: one instance, a start command per start; then the 5 s send delay. */
    private void runCallService() {
        Intent started = shadowOf(app).getNextStartedService();
        // Nothing started, as for an answered call: nothing is run, so the sentSms check reads
        // null.
        if (started == null) return;
        if (callService == null) callService = Robolectric.buildService(CallService.class, started).create();
        // The start id is always 1; the flags are 0.
        callService.withIntent(started).startCommand(0, 1);
        idle();
        // Six seconds of main-looper time pass the service's 5 s delay before it sends.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
    }

    /** The SMS sent since the last look, as "number: text", or null. */
    private static String sentSms() {
        // Only the last multipart send is kept by the shadow, so each test reads it right after
        // one event.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        // Cleared so the next call returns null unless a new SMS was sent.
        sms.clearLastSentMultipartTextMessageParams();
        // The parts are joined with no separator, giving back the text the app split.
        return sent == null ? null : sent.getDestinationAddress() + ": " + TextUtils.join("", sent.getParts());
    }

    /** A GSM SMS-DELIVER broadcast from the number, as the radio hands it to apps. */
    private static Intent sms(String number) {
        // The leading plus is dropped; only the digits are packed.
        String digits = number.substring(1), text = "Hi";
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(0x04);
        // This length byte counts digits, not bytes.
        pdu.write(digits.length());
        pdu.write(0x91);
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair of digits goes into one byte with the second digit in the high nibble; an
            // odd last digit is paired with 0xF. For "91…" the first byte is 1 << 4 | 9 = 0x19.
            pdu.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0);
        pdu.write(0);
        pdu.write(new byte[]{0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // The length counts characters (septets), not the bytes written below.
        pdu.write(text.length());
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            // Characters are packed as 7-bit values end to end: for "Hi", 'H' (0x48) leaves 7 bits
            // pending; 'i' (0x69) shifted by 7 gives acc 0x34C8, so 0xC8 is written and 0x34 stays
            // with 6 bits.
            acc |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) pdu.write(acc & 0xFF);
        }
        // The bits still pending (0x34 for "Hi") go out as a final byte.
        if (bits > 0) pdu.write(acc);
        // The pdus extra is an array with one byte array, one per message part.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()});
    }

    /** Posts a message notification with a reply action from the app; returns the replies sent meanwhile, "sender: text" each, or null. */
    private String post(NLServiceClassNew41 listener, String pkg, String sender) {
        // Clears earlier broadcasts so only replies set off by this notification are counted.
        shadowOf(app).clearBroadcastIntents();
        // The sender travels in the intent's data, so each reply can be matched to its sender; the
        // intent is mutable so the remote input results can be added when it is fired.
        PendingIntent reply = PendingIntent.getBroadcast(app, 0, new Intent("REPLY", Uri.parse("chat:" + sender)), PendingIntent.FLAG_MUTABLE);
        Notification notification = new Notification.Builder(app, "messages").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setTicker(sender + ": hello").setContentTitle(sender).setContentText("hello")
                .addAction(new Notification.Action.Builder(null, "Reply", reply).addRemoteInput(new RemoteInput.Builder("text").build()).build())
                .build();
        // The listener is called directly, as the system would for a posted notification from the
        // package pkg.
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        idle();
        List<String> replies = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Only REPLY broadcasts that carry remote-input results count as replies; the text is
            // read under the key "text" given to RemoteInput.
            Bundle results = "REPLY".equals(sent.getAction()) ? RemoteInput.getResultsFromIntent(sent) : null;
            if (results != null) replies.add(sent.getData().getSchemeSpecificPart() + ": " + results.getCharSequence("text"));
        }
        // Several replies are joined with a separator line; none gives null.
        return replies.isEmpty() ? null : TextUtils.join("\n---\n", replies);
    }

    private List<HistoryM> history() {
        // The user's history entries, read from the database under the signed-in user's id.
        return read("history/" + prefs().getString("USER_ID", null), HistoryM.class);
    }
}
