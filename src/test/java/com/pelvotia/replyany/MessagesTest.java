package com.pelvotia.replyany;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.pelvotia.replyany.Activities.AddNewMessageActivity;
import com.pelvotia.replyany.Activities.AttachedMessageContactsActivity;
import com.pelvotia.replyany.Activities.EditMessageActivity;
import com.pelvotia.replyany.Activities.HomeActivity;
import com.pelvotia.replyany.Activities.SelectContactActivity;
import com.pelvotia.replyany.Activities.SelectEditMsgCntctActivity;
import com.pelvotia.replyany.Models.HomeMessageM;
import com.pelvotia.replyany.Models.UserMessageContacts;
import com.pelvotia.replyany.Models.UserMessageTempletes;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New app-channel and CALL/SMS messages, editing them, and the actions on a home message row. */
public class MessagesTest extends Host {

    // Typed text for WHATSAPP, with the 80-character counter, saved and kept as a template.
    @Test
    public void whatsappMessageTypedIsSavedAndKeptAsTemplate() {
        adminTemplate("Driving, call you later");
        Activity home = signIn();
        Activity add = open(home, R.id.rel_whatsapp);
        assertTrue(texts(add.findViewById(R.id.recycler_message_templates)).contains("Driving, call you later"));
        type(add, R.id.et_type_message, "On leave till Monday");
        assertEquals("60", ((TextView) add.findViewById(R.id.tv_msg_chr_count)).getText().toString());
        click(add, R.id.tv_next);
        assertEquals(HomeActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        HomeMessageM saved = messages("WHATSAPP").get(0);
        assertEquals("On leave till Monday", saved.getMessage());
        assertTrue(saved.getIsOn());
        assertEquals(list("On leave till Monday"), templates());
        assertTrue(texts(row(home, R.id.recycler_msg_list, "On leave till Monday")).contains("Whatsapp"));
    }

    // CALL from a picked template for one contact: GENERAL flags that contact, no new template.
    @Test
    public void callMessageFromTemplateForAContactFlagsItInGeneral() {
        contact("Anna", "+91 98765 00001");
        contact("Bob", "+91 98765 00002");
        adminTemplate("In a meeting");
        Activity home = signIn();
        Activity add = open(home, R.id.rel_call);
        row(add, R.id.recycler_message_templates, "In a meeting").performClick();
        assertEquals("In a meeting", ((TextView) add.findViewById(R.id.et_type_message)).getText().toString());
        click(add, R.id.tv_next);
        pickAndNext(next(add), "Anna");
        HomeMessageM call = messages("CALL").get(0);
        assertEquals("In a meeting", call.getMessage());
        assertEquals("+919876500001", call.getUserMessageContacts().get(0).getContactNumber());
        List<UserMessageContacts> general = messages("GENERAL").get(0).getUserMessageContacts();
        assertTrue(general.get(0).getIsForCall());
        assertFalse(general.get(1).getIsForCall());
        assertTrue(templates().isEmpty());
    }

    // SMS for a group (made through the group screens), new text kept as a template.
    @Test
    public void smsMessageForAGroupTakesItsContacts() {
        contact("Anna", "+91 98765 00001");
        contact("Bob", "+91 98765 00002");
        Activity home = signIn();
        group(home, "Family", "Anna", "Bob");
        Activity pick = next(compose(home, R.id.rel_sms, "Call you back soon"));
        click(pick, R.id.rel_group_combo);
        row(pick, R.id.recycler_grp_list, "Family").findViewById(R.id.rel_main).performClick();
        idle();
        HomeMessageM sms = messages("SMS").get(0);
        assertEquals(2, sms.getUserMessageContacts().size());
        for (UserMessageContacts c : messages("GENERAL").get(0).getUserMessageContacts()) assertTrue(c.getIsForSms());
        assertEquals(list("Call you back soon"), templates());
    }

    // Editing an app-channel message to a new text stores the new text as a template.
    @Test
    public void editingAppMessageSavesNewTextAsTemplate() {
        Activity home = signIn();
        compose(home, R.id.rel_gmail, "Away this week");
        choose(home, "Away this week", "Edit");
        Activity edit = next(home);
        assertTrue(edit instanceof EditMessageActivity);
        assertEquals("Away this week", ((TextView) edit.findViewById(R.id.et_type_message)).getText().toString());
        type(edit, R.id.et_type_message, "Back on Monday");
        click(edit, R.id.tv_next);
        assertEquals(1, messages("GMAIL").size());
        assertEquals("Back on Monday", messages("GMAIL").get(0).getMessage());
        assertEquals(list("Away this week", "Back on Monday"), templates());
    }

    // Editing a CALL message: the contact picker comes with its contacts checked; adding one saves both.
    @Test
    public void editingCallMessageChangesItsContacts() {
        contact("Anna", "+91 98765 00001");
        contact("Bob", "+91 98765 00002");
        Activity home = signIn();
        pickAndNext(next(compose(home, R.id.rel_call, "Driving")), "Anna");
        choose(home, "Driving", "Edit");
        Activity edit = next(home);
        click(edit, R.id.tv_next);
        Activity pick = next(edit);
        assertTrue(pick instanceof SelectEditMsgCntctActivity);
        assertEquals(View.VISIBLE, row(pick, R.id.recycler_contact_list, "Anna").findViewById(R.id.iv_check).getVisibility());
        pickAndNext(pick, "Bob");
        List<HomeMessageM> calls = messages("CALL");
        assertEquals(1, calls.size());
        assertEquals(2, calls.get(0).getUserMessageContacts().size());
        for (UserMessageContacts c : messages("GENERAL").get(0).getUserMessageContacts()) assertTrue(c.getIsForCall());
    }

    // Switch a row off, and see its contacts.
    @Test
    public void homeRowSwitchesOffAndShowsItsContacts() {
        contact("Anna", "+91 98765 00001");
        Activity home = signIn();
        pickAndNext(next(compose(home, R.id.rel_sms, "Busy")), "Anna");
        row(home, R.id.recycler_msg_list, "Busy").findViewById(R.id.switch_msg).performClick();
        idle();
        assertFalse(messages("SMS").get(0).getIsOn());
        choose(home, "Busy", "Contacts");
        Activity contacts = next(home);
        assertTrue(contacts instanceof AttachedMessageContactsActivity);
        assertTrue(texts(row(contacts, R.id.recycler_contacts, "Anna")).contains("+919876500001"));
    }

    // Deleting a CALL message unflags its contacts in GENERAL; the GENERAL row has no menu to delete it.
    @Test
    public void deletingCallMessageUnflagsGeneralWhichCannotBeDeleted() {
        contact("Anna", "+91 98765 00001");
        Activity home = signIn();
        pickAndNext(next(compose(home, R.id.rel_call, "Driving")), "Anna");
        assertTrue(messages("GENERAL").get(0).getUserMessageContacts().get(0).getIsForCall());
        choose(home, "Driving", "Delete");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(messages("CALL").isEmpty());
        assertFalse(messages("GENERAL").get(0).getUserMessageContacts().get(0).getIsForCall());
        String general = messages("GENERAL").get(0).getMessage();
        View generalRow = row(home, R.id.recycler_msg_list, general);
        assertEquals(View.GONE, generalRow.findViewById(R.id.rlPopup).getVisibility());
        assertEquals(View.GONE, generalRow.findViewById(R.id.switch_msg).getVisibility());
    }

    // Rule: the contact picker cleans numbers and lists the same number of one contact once.
    @Test
    public void contactPickerCleansNumbersAndDropsDuplicates() {
        contact("Anna", "+91 98765-43210");
        contact("Anna", "+919876543210");
        contact("Bob", "(987) 654 3210");
        Activity home = signIn();
        Activity pick = next(compose(home, R.id.rel_call, "Driving"));
        String list = texts(pick.findViewById(R.id.recycler_contact_list));
        assertEquals(list, 1, list.split("\\+919876543210", -1).length - 1);
        assertTrue(list, list.contains("Bob\n9876543210\n"));
        pickAndNext(pick, "Bob");
        assertEquals("9876543210", messages("CALL").get(0).getUserMessageContacts().get(0).getContactNumber());
    }

    // Rule: a contact already in another CALL message: the popup asks; No keeps things as they were, Yes moves it.
    @Test
    public void contactInOlderCallMessageIsMovedOnlyOnYes() {
        contact("Anna", "+91 98765 00001");
        contact("Bob", "+91 98765 00002");
        Activity home = signIn();
        pickAndNext(next(compose(home, R.id.rel_call, "Driving")), "Anna", "Bob");
        pickAndNext(next(compose(home, R.id.rel_call, "At the gym")), "Anna");
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.no_btn)).performClick();
        idle();
        assertEquals(1, messages("CALL").size());
        pickAndNext(next(compose(home, R.id.rel_call, "At the gym")), "Anna");
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn)).performClick();
        idle();
        Map<String, List<UserMessageContacts>> calls = new HashMap<>();
        for (HomeMessageM m : messages("CALL")) calls.put(m.getMessage(), m.getUserMessageContacts());
        assertEquals(1, calls.get("Driving").size());
        assertEquals("Bob", calls.get("Driving").get(0).getContactName());
        assertEquals("Anna", calls.get("At the gym").get(0).getContactName());
    }

    // Rule: one message per app channel: a second WHATSAPP message is refused on Home, until the first is deleted.
    @Test
    public void secondWhatsappMessageIsRefused() {
        Activity home = signIn();
        compose(home, R.id.rel_whatsapp, "Busy");
        click(home, R.id.iv_plus);
        click(home, R.id.rel_whatsapp);
        assertEquals("You can not create more then one message for whatsapp", ShadowToast.getTextOfLatestToast());
        // The last screen started is still Home, from the first save: no editor opened.
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        choose(home, "Busy", "Delete");
        assertTrue(open(home, R.id.rel_whatsapp) instanceof AddNewMessageActivity);
    }

    // Refused input: empty text on the new and edit screens, no contact selected in the picker.
    @Test
    public void emptyTextAndNoContactAreRefused() {
        contact("Anna", "+91 98765 00001");
        Activity home = signIn();
        Activity add = compose(home, R.id.rel_call, "");
        assertEquals("Please type a message or select a message from message templates.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(add).getNextStartedActivity());
        type(add, R.id.et_type_message, "Driving");
        click(add, R.id.tv_next);
        Activity pick = next(add);
        click(pick, R.id.tv_next);
        assertEquals("Please select at least one contact", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pick).getNextStartedActivity());
        assertTrue(messages("CALL").isEmpty());
    }

    // While the new and edit screens are open, the admin adds templates; each lists every template once, newest first.
    @Test
    public void templateListsShowEachTemplateOnceAfterChanges() {
        Activity home = signIn();
        compose(home, R.id.rel_gmail, "Away this week");
        Activity add = open(home, R.id.rel_whatsapp);
        adminTemplate("In a meeting");
        idle();
        choose(home, "Away this week", "Edit");
        Activity edit = next(home);
        adminTemplate("Driving");
        idle();
        for (Activity screen : new Activity[]{add, edit}) {
            RecyclerView list = screen.findViewById(R.id.recycler_message_templates);
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            assertEquals("Away this week\nDriving\nIn a meeting\n", texts(list));
        }
    }

    // A background tap in the contact picker keeps the keyboard hidden; once the picker and the
    // new-message screen are left, they no longer follow template and group changes.
    @Test
    public void callMessageScreensKeepKeyboardHiddenAndStopListeningWhenLeft() {
        contact("Anna", "+91 98765 00001");
        Activity home = signIn();
        click(home, R.id.iv_plus);
        click(home, R.id.rel_call);
        ActivityController<AddNewMessageActivity> add = Robolectric.buildActivity(AddNewMessageActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        type(add.get(), R.id.et_type_message, "Driving");
        click(add.get(), R.id.tv_next);
        ActivityController<SelectContactActivity> pick = Robolectric.buildActivity(SelectContactActivity.class, shadowOf(add.get()).getNextStartedActivity()).setup();
        click(pick.get(), R.id.rel_main);
        assertFalse(shadowOf((InputMethodManager) pick.get().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        click(pick.get(), R.id.rel_back);
        pick.pause().stop().destroy();
        click(add.get(), R.id.back_layout);
        add.pause().stop().destroy();
        adminTemplate("In a meeting");
        group(home, "Family", "Anna");
        assertEquals(0, ((RecyclerView) add.get().findViewById(R.id.recycler_message_templates)).getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) pick.get().findViewById(R.id.recycler_grp_list)).getAdapter().getItemCount());
    }

    // A search in either contact picker shows each contact's own check mark and letter header.
    @Test
    public void contactSearchShowsEachContactsOwnCheckAndHeader() {
        contact("Anna", "+91 98765 00001");
        contact("Bob", "+91 98765 00002");
        Activity home = signIn();
        Activity pick = next(compose(home, R.id.rel_call, "Driving"));
        row(pick, R.id.recycler_contact_list, "Anna").performClick();
        type(pick, R.id.et_search, "Bob");
        idle();
        View bob = row(pick, R.id.recycler_contact_list, "Bob");
        assertEquals(View.GONE, bob.findViewById(R.id.iv_check).getVisibility());
        assertEquals(View.VISIBLE, bob.findViewById(R.id.tv_start_latter).getVisibility());
        click(pick, R.id.tv_next);
        choose(home, "Driving", "Edit");
        Activity edit = next(home);
        click(edit, R.id.tv_next);
        Activity editPick = next(edit);
        row(editPick, R.id.recycler_contact_list, "Anna");
        type(editPick, R.id.et_search, "Bob");
        idle();
        assertEquals(View.GONE, row(editPick, R.id.recycler_contact_list, "Bob").findViewById(R.id.iv_check).getVisibility());
    }

    // Deleting a row binds the next message into its place; the deleted message is not written back.
    @Test
    public void deletedMessageStaysDeletedWhenTheNextRowTakesItsPlace() {
        Activity home = signIn();
        compose(home, R.id.rel_whatsapp, "Busy");
        compose(home, R.id.rel_gmail, "Away");
        row(home, R.id.recycler_msg_list, "Away").findViewById(R.id.switch_msg).performClick();
        idle();
        choose(home, "Busy", "Delete");
        row(home, R.id.recycler_msg_list, "Away");
        idle();
        assertTrue(messages("WHATSAPP").isEmpty());
        assertFalse(messages("GMAIL").get(0).getIsOn());
    }

    // The attached contacts, scrolled down and back up, keep each letter header on the first contact of its letter.
    @Test
    public void attachedContactsKeepLetterHeadersAfterScrollingBack() {
        String[] names = {"Adam", "Anna", "Bella", "Bob", "Carl", "Cora", "Dan", "Dora"};
        for (int i = 0; i < names.length; i++) contact(names[i], "+91 98765 0000" + i);
        Activity home = signIn();
        pickAndNext(next(compose(home, R.id.rel_call, "Driving")), names);
        choose(home, "Driving", "Contacts");
        RecyclerView list = next(home).findViewById(R.id.recycler_contacts);
        scrollDownAndBack(list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tv_start_latter).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tv_start_latter).getVisibility());
    }

    // The group picker, scrolled down and back up, keeps each letter header on the first group of its letter.
    @Test
    public void groupPickerKeepsLetterHeadersAfterScrollingBack() {
        contact("Anna", "+91 98765 00001");
        Activity home = signIn();
        for (String name : new String[]{"Alpha", "Avon", "Beta", "Bold", "Cat", "Cox"}) group(home, name, "Anna");
        Activity pick = next(compose(home, R.id.rel_sms, "Busy"));
        click(pick, R.id.rel_group_combo);
        RecyclerView list = pick.findViewById(R.id.recycler_grp_list);
        scrollDownAndBack(list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tv_first_latter).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tv_first_latter).getVisibility());
    }

    // ---- helpers ----

    /** The administrator's predefined template, written as the admin would. */
    private static void adminTemplate(String text) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("predefined_message_templets").push();
        Map<String, Object> value = new HashMap<>();
        value.put("messageId", ref.getKey());
        value.put("message", text);
        ref.setValue(value);
    }

    /** Home's plus button, then the channel row (rel_call, rel_whatsapp...), opens AddNewMessageActivity. */
    private Activity open(Activity home, int channelRow) {
        click(home, R.id.iv_plus);
        click(home, channelRow);
        return next(home);
    }

    /** Opens the channel's new-message screen, types the text and presses Next; returns that screen. */
    private Activity compose(Activity home, int channelRow, String text) {
        Activity add = open(home, channelRow);
        type(add, R.id.et_type_message, text);
        click(add, R.id.tv_next);
        return add;
    }

    /** In a contact picker, taps the named contacts and presses Next. */
    private static void pickAndNext(Activity picker, String... names) {
        for (String name : names) row(picker, R.id.recycler_contact_list, name + "\n").performClick();
        click(picker, R.id.tv_next);
    }

    /** Makes a group through the group screens: groups tab, plus, contacts, name. */
    private void group(Activity home, String name, String... contacts) {
        click(home, R.id.rel_group_combo);
        click(home, R.id.iv_plus);
        Activity pick = next(home);
        pickAndNext(pick, contacts);
        Activity naming = next(pick);
        type(naming, R.id.et_group_name, name);
        click(naming, R.id.tv_next);
        click(home, R.id.rel_msg_combo);
    }

    /** Opens the menu of the home message row showing the text and chooses the item. */
    private static void choose(Activity home, String rowText, String item) {
        row(home, R.id.recycler_msg_list, rowText).findViewById(R.id.rlPopup).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem menuItem = popup.getMenu().getItem(i);
            if (menuItem.getTitle().toString().equals(item)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menuItem);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /** The laid-out row of the list whose texts contain the text. */
    private static View row(Activity activity, int recyclerId, String text) {
        RecyclerView list = activity.findViewById(recyclerId);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    private List<HomeMessageM> messages(String type) {
        List<HomeMessageM> out = new ArrayList<>();
        for (HomeMessageM m : read("messages/" + prefs().getString("USER_ID", null), HomeMessageM.class)) {
            if (m.getMessageType().equals(type)) out.add(m);
        }
        return out;
    }

    private List<String> templates() {
        List<String> out = new ArrayList<>();
        for (UserMessageTempletes t : read("user_message_templates/" + prefs().getString("USER_ID", null), UserMessageTempletes.class)) {
            out.add(t.getMessage());
        }
        return out;
    }

    private static List<String> list(String... values) {
        List<String> out = new ArrayList<>();
        for (String v : values) out.add(v);
        return out;
    }
}
