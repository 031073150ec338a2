/*
 * Checks the home screen and the screens reached from its drawer after a default sign-in: the
 * message list, groups tab, history, settings, FAQ, go-premium, the trial popup, logout, the
 * notification-access prompt and the exit dialog on back. Tests write database nodes directly
 * (history, faq_list, messages, user_settings) and read them back with Host.read. rows() compares
 * the rendered lists by laying out a list and joining its visible texts. Some tests build
 * HomeActivity with an ActivityController and move it through pause, stop, restart and resume, to
 * check that lists update only while started. expireTrial rewrites the user record and the
 * TRYAL_END_DATE preference together.
 */
package com.pelvotia.replyany;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.pelvotia.replyany.Activities.HomeActivity;
import com.pelvotia.replyany.Activities.LoginActivity;
import com.pelvotia.replyany.Fragments.HistoryFragment;
import com.pelvotia.replyany.Models.HistoryM;
import com.pelvotia.replyany.Models.SettingsM;
import com.pelvotia.replyany.Models.UsersM;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends Host {

    /**
     * The seven channel switches on the settings screen; the settings test toggles each one and
     * then expects every stored setting to be off.
     */
    private static final int[] CHANNEL_SWITCHES = {R.id.switch_call, R.id.switch_sms, R.id.switch_whatsapp,
            R.id.switch_facebook, R.id.switch_insta, R.id.switch_skype, R.id.switch_gmail};

    @Test
    public void homeListsMessagesLiveAndShowsEmptyGroupsAndDrawer() {
        Activity home = signIn();
        // A new user's list holds one row: a blank first text view, giving the leading newline,
        // then the default general message.
        assertEquals("\n" + app.getString(R.string.default_general_message) + "\n", rows(home, R.id.recycler_msg_list));

        click(home, R.id.iv_plus);
        click(home, R.id.rel_whatsapp);
        Activity add = next(home);
        type(add, R.id.et_type_message, "Busy, text you later");
        click(add, R.id.tv_next);
        // The new message shows on the existing home without restarting it, so the list must
        // follow database changes live.
        assertTrue(rows(home, R.id.recycler_msg_list).contains("Whatsapp\nBusy, text you later\n"));

        click(home, R.id.rel_group_combo);
        assertEquals(View.VISIBLE, home.findViewById(R.id.rel_group).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rel_no_group).getVisibility());
        assertTrue(texts(home.findViewById(R.id.rel_group)).contains("No groups yet"));

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        click(home, R.id.rel_menu);
        // Letting one second pass runs the drawer's animation timers, computeScroll advances the
        // slide as a drawn frame would, and idle delivers what that posts.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame the drawer's slide is drawn in
        idle();
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void historyListsTheRepliesLastFirstWithNameMessageTypeAndDate() {
        Activity home = signIn();
        // Written after sign-in so uid() is known; the second reply written must be listed first.
        writeHistory("Anna", "Call you back soon", "Mar 01, 2024 10:15 AM", "CALL");
        writeHistory("Ben", "Away from mail", "Mar 02, 2024 11:20 AM", "GMAIL");
        click(home, R.id.rel_history);
        // Each row shows the date, name, message and "Sent on" followed by the type in lower case.
        assertEquals("Mar 02, 2024 11:20 AM\nBen\nAway from mail\nSent on gmail\n"
                + "Mar 01, 2024 10:15 AM\nAnna\nCall you back soon\nSent on call\n", rows(home, R.id.recycler_view));
    }

    @Test
    public void settingsSaveOneSwitchPerChannel() {
        Activity home = signIn();
        click(home, R.id.rel_settings);
        for (int id : CHANNEL_SWITCHES) {
            // Every channel starts on, and each click turns it off.
            assertTrue(((Switch) home.findViewById(id)).isChecked());
            click(home, id);
        }
        for (SettingsM setting : read("user_settings/" + uid(), SettingsM.class)) {
            assertFalse(setting.getSettingName(), setting.getSettingValue());
        }
        // The defaults passed are true, so a false result proves the screen wrote the preference.
        assertFalse(prefs().getBoolean("IS_SETTINGS_CALL_ON", true));
        assertFalse(prefs().getBoolean("IS_SETTINGS_SMS_ON", true));

        // Opening settings again reloads the switches from stored state, so every one must now
        // read off.
        click(home, R.id.rel_settings);
        for (int id : CHANNEL_SWITCHES) assertFalse(((Switch) home.findViewById(id)).isChecked());
    }

    @Test
    public void deactivateAllSwitchTurnsEveryChannelOffAndOn() {
        Activity home = signIn();
        assertTrue(((Switch) home.findViewById(R.id.switch_deactivate_all)).isChecked());
        // The switch starts checked while channels are on; one click turns them all off, in both
        // preferences and records.
        click(home, R.id.switch_deactivate_all);
        assertFalse(prefs().getBoolean("IS_SETTINGS_CALL_ON", true));
        assertFalse(prefs().getBoolean("IS_SETTINGS_SMS_ON", true));
        for (SettingsM s : read("user_settings/" + uid(), SettingsM.class)) assertFalse(s.getSettingName(), s.getSettingValue());

        // A new HomeActivity reads the saved state, so the switch now starts unchecked.
        Activity again = start(HomeActivity.class);
        assertFalse(((Switch) again.findViewById(R.id.switch_deactivate_all)).isChecked());
        click(again, R.id.switch_deactivate_all);
        // The default passed is false here, so true proves the switch wrote the preference.
        assertTrue(prefs().getBoolean("IS_SETTINGS_CALL_ON", false));
        for (SettingsM s : read("user_settings/" + uid(), SettingsM.class)) assertTrue(s.getSettingName(), s.getSettingValue());
    }

    @Test
    public void faqAnswerOpensAndCloses() {
        // push() makes a unique child; the question and answer are set as its two fields.
        DatabaseReference faq = FirebaseDatabase.getInstance().getReference("faq_list").push();
        faq.child("question").setValue("Is it free?");
        faq.child("answer").setValue("For a week.");
        Activity home = signIn();
        click(home, R.id.rel_faq);
        // A collapsed item shows only its question; each click on the row toggles the answer.
        assertEquals("Is it free?\n", rows(home, R.id.recycler_view));
        clickRow(home, R.id.recycler_view, "Is it free?");
        assertEquals("Is it free?\nFor a week.\n", rows(home, R.id.recycler_view));
        clickRow(home, R.id.recycler_view, "Is it free?");
        assertEquals("Is it free?\n", rows(home, R.id.recycler_view));
    }

    @Test
    public void goPremiumListsFeaturesAndAnUnpaidPurchaseFails() {
        Activity home = signIn();
        click(home, R.id.rel_go_premium);
        // The features are listed in this order, one text per row.
        assertEquals("Call\nSms Message\nGmail\nSkype\nWhatsapp\nFacebook\nInstagram\nRemove Ads\n",
                rows(home, R.id.recycler_features));
        click(home, R.id.tv_purchase_now);
        // The purchase cannot complete under the test runner, so it fails with a toast and the
        // premium flag stays at its default.
        assertEquals("In-app billing failed please try again later.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("IS_PREMIUM_USER", false));
    }

    @Test
    public void trialOverPopupLeadsToGoPremium() {
        signIn();
        // Straight after sign-in the trial is still running, so no popup is shown.
        assertNull(trialPopup());
        expireTrial();
        // A new HomeActivity is started because the popup appears when home starts, not when the
        // dates change.
        Activity home = start(HomeActivity.class);
        Dialog popup = trialPopup();
        assertNotNull(popup);
        popup.findViewById(R.id.tv_buy_now).performClick();
        idle();
        assertFalse(popup.isShowing());
        // Buy now closes the popup, and the go-premium screen with its purchase button is shown.
        assertNotNull(home.findViewById(R.id.tv_purchase_now));
    }

    @Test
    public void paidResultMarksTheUserPremiumAndEndsTheTrialPopup() {
        Activity home = signIn();
        expireTrial();
        // Delivers request code 10001 with RESULT_OK and no data straight to onActivityResult.
        shadowOf(home).callOnActivityResult(10001, Activity.RESULT_OK, null);
        idle();
        assertTrue(read("users", UsersM.class).get(0).getIsPremiumUser());
        assertTrue(prefs().getBoolean("IS_PREMIUM_USER", false));
        // A new home with an expired trial shows no popup once the user is premium.
        start(HomeActivity.class);
        assertNull(trialPopup());
    }

    @Test
    public void logoutReturnsToTheSignInScreen() {
        Activity home = signIn();
        click(home, R.id.rel_logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The default passed is true, so false proves logout cleared the verification flag.
        assertFalse(prefs().getBoolean("IS_VERIFICATION_COMPLETE", true));
        LoginActivity login = start(LoginActivity.class);
        // A fresh login screen starts nothing, so it does not skip ahead to home after logout.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNotNull(login.findViewById(R.id.et_mobile_number));
    }

    @Test
    public void notificationAccessPromptShowsUntilTheListenerIsEnabled() {
        Activity home = signIn();
        // The prompt appears on the first home start because no listener is enabled yet.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("Reply Any needs to access notifications"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // Listing this package/class pair in the secure setting marks the app's listener service
        // as enabled.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.pelvotia.replyany/com.pelvotia.replyany.Support.NLServiceClassNew41");
        start(HomeActivity.class);
        // The latest alert is still the first prompt, so the new home showed no new one.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rightMenuOpensTheListenerSettings() {
        Activity home = signIn();
        // Clears what sign-in and home already started, so the next intent read is the one from
        // this click.
        shadowOf(home).clearNextStartedActivities();
        click(home, R.id.iv_right_menu);
        // The literal is the value of Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, the constant
        // the prompt test compares.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void backAsksBeforeExitAndNoStaysHome() {
        Activity home = signIn();
        home.onBackPressed();
        idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to Exit?", ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) exit).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(exit.isShowing());
        // Answering No leaves the activity running with its message list still shown.
        assertFalse(home.isFinishing());
        assertTrue(rows(home, R.id.recycler_msg_list).contains(app.getString(R.string.default_general_message)));
    }

    @Test
    public void homeHistoryAndFaqListsRestWhileStoppedAndCatchUpOnStart() {
        signIn();
        // A second HomeActivity is built with a controller so the test can drive its lifecycle;
        // the one from signIn is left alone.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        HomeActivity home = screen.get();
        screen.pause().stop();
        // Only the text of the general message, found by its id in prefs, is changed.
        FirebaseDatabase.getInstance().getReference("messages").child(uid())
                .child(prefs().getString("GENERAL_MESSAGE_ID", null)).child("message").setValue("Back at five");
        idle();
        // While stopped, the list keeps the old text after idle, so its listener is off.
        assertEquals("\n" + app.getString(R.string.default_general_message) + "\n", rows(home, R.id.recycler_msg_list));
        screen.restart().resume();
        idle();
        // After restart and resume, the list catches up with the change made while stopped.
        assertEquals("\nBack at five\n", rows(home, R.id.recycler_msg_list));

        click(home, R.id.rel_history);
        screen.pause().stop();
        writeHistory("Anna", "Call you back soon", "Mar 01, 2024 10:15 AM", "CALL");
        idle();
        // An empty string means the history list shows no rows while stopped, even after a write.
        assertEquals("", rows(home, R.id.recycler_view));
        screen.restart().resume();
        idle();
        assertEquals("Mar 01, 2024 10:15 AM\nAnna\nCall you back soon\nSent on call\n", rows(home, R.id.recycler_view));

        click(home, R.id.rel_faq);
        screen.pause().stop();
        FirebaseDatabase.getInstance().getReference("faq_list").push().child("question").setValue("Is it free?");
        idle();
        // The FAQ list likewise stays empty until the screen starts again.
        assertEquals("", rows(home, R.id.recycler_view));
        screen.restart().resume();
        idle();
        assertEquals("Is it free?\n", rows(home, R.id.recycler_view));
    }

    @Test
    public void settingsCreateAMissingChannelRecordAndMayBeLeftBeforeTheyLoad() {
        Activity home = signIn();
        // Removes only the call_setting record, leaving the other channels' records in place.
        for (SettingsM s : read("user_settings/" + uid(), SettingsM.class)) {
            if (s.getSettingName().equals("call_setting")) {
                FirebaseDatabase.getInstance().getReference("user_settings").child(uid()).child(s.getSettingId()).removeValue();
            }
        }
        click(home, R.id.rel_settings);
        // With no record, toggling the call switch must create one.
        click(home, R.id.switch_call);
        assertFalse(prefs().getBoolean("IS_SETTINGS_CALL_ON", true));
        SettingsM call = null;
        for (SettingsM s : read("user_settings/" + uid(), SettingsM.class)) {
            if (s.getSettingName().equals("call_setting")) call = s;
        }
        // The new record has an id and holds the off value.
        assertNotNull(call.getSettingId());
        assertFalse(call.getSettingValue());

        // Opens settings on a new home and destroys it before idling, so settings loading finishes
        // after destroy; the test passes if draining that work throws nothing.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        screen.get().findViewById(R.id.rel_settings).performClick();
        screen.pause().stop().destroy();
        idle();
    }

    @Test
    public void backOnADrawerScreenAsksBeforeExitAndNoStaysThere() {
        Activity home = signIn();
        click(home, R.id.rel_history);
        home.onBackPressed();
        idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ((android.support.v7.app.AlertDialog) exit).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // After No, the history fragment is still in the container.
        assertTrue(((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof HistoryFragment);
        assertFalse(home.isFinishing());
    }

    /** The list's rows laid out, as the texts they show. */
    private static String rows(Activity activity, int id) {
        // Measured with zero specs and laid out at 1080x1920, so the list's rows exist before
        // their texts are read.
        View list = activity.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return texts(list);
    }

    private String uid() {
        // The user id that the sign-in saved in preferences.
        return prefs().getString("USER_ID", null);
    }

    /** A reply the services wrote, as CallService writes it: history/<userId>/<pushKey>. */
    private void writeHistory(String name, String message, String date, String type) {
        DatabaseReference history = FirebaseDatabase.getInstance().getReference("history").child(uid());
        // The push key serves as both the child path and the record's own id.
        String id = history.push().getKey();
        // The message is passed twice, and the date and type come from the caller.
        history.child(id).setValue(new HistoryM(id, "m1", uid(), "+911234567890", "", name, message, date, type, message));
    }

    /** The trial ended long ago, stored as the sign-in stores it: the user's record and TRYAL_END_DATE. */
    private void expireTrial() {
        UsersM u = read("users", UsersM.class).get(0);
        // Keeps the id, number and premium flag, and replaces the trial dates with ones already
        // past.
        FirebaseDatabase.getInstance().getReference("users").child(u.getUserId()).setValue(new UsersM(u.getUserId(),
                u.getUserMobile(), null, null, "01-01-2020", "08-01-2020", u.getIsPremiumUser()));
        // commit() writes at once, so the next HomeActivity reads the past end date.
        prefs().edit().putString("TRYAL_END_DATE", "08-01-2020").commit();
    }

    /** The trial-over popup, if one is showing. */
    private static Dialog trialPopup() {
        // The popup is found as a shown dialog that is still showing and holds a buy-now view.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.tv_buy_now) != null) return d;
        }
        return null;
    }
}
