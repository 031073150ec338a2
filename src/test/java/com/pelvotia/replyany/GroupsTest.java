/*
 * Tests the groups tab of the home screen from end to end. Phone contacts are seeded through
 * Host.contact and a user signs in. newGroup then walks the contact picker, the naming screen and
 * the home screen that follows, and returns that home on its groups tab, so calls can be chained.
 * Saved groups are read back from the database under groups/<USER_ID>, and members() flattens each
 * one to "name number" strings for comparison. menu() opens a row's popup and fires one item on
 * the latest popup shadow. list() and row() give a RecyclerView a fixed 1080x1920 layout so its
 * child rows exist before they are searched by text.
 */
package com.pelvotia.replyany;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.pelvotia.replyany.Activities.AttachedGroupContactsActivity;
import com.pelvotia.replyany.Activities.EditGroupContactsActivity;
import com.pelvotia.replyany.Models.HomeGroupM;
import com.pelvotia.replyany.Models.UserGroupContactM;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create a group from Home's groups tab; edit, delete it and see its contacts from its row menu. */
public class GroupsTest extends Host {

    @Test
    public void createdGroupIsSavedAndShownOnTheGroupsTab() {
        // This number is given with a space and a dash; the assertion below expects it stored as
        // "+919876500001", with both removed.
        contact("Anna", "+91 98765-00001");
        contact("Bob", "+919876500002");
        contact("Carl", "+919876500003");
        contact("Dave", "+919876500004");
        Activity home = signIn();
        click(home, R.id.rel_group_combo);
        // With no group saved yet, the empty-state view is visible on the groups tab.
        assertEquals(View.VISIBLE, home.findViewById(R.id.rel_no_group).getVisibility());

        Activity back = newGroup(home, "Family", "Anna", "Bob", "Carl", "Dave");
        // Groups are stored under the signed-in user's id; get(0) is the only group created.
        HomeGroupM group = read("groups/" + prefs().getString("USER_ID", null), HomeGroupM.class).get(0);
        assertEquals("Family", group.getGroupName());
        assertEquals(Arrays.asList("Anna +919876500001", "Bob +919876500002", "Carl +919876500003", "Dave +919876500004"),
                members(group));
        assertEquals(View.GONE, back.findViewById(R.id.rel_no_group).getVisibility());
        // The row's visible texts must hold the name followed by a "+1" line, as the row renders a
        // four-member group.
        assertTrue(texts(row(back, R.id.recycler_grp_list, "Family")).contains("Family\n+1\n"));
    }

    @Test
    public void groupNeedsAContactAndAName() {
        contact("Anna", "+919876500001");
        Activity home = signIn();
        click(home, R.id.rel_group_combo);
        click(home, R.id.iv_plus);
        Activity pick = next(home);
        click(pick, R.id.tv_next);
        // With nothing ticked, the next button shows a toast and the following null check proves
        // no screen was started.
        assertEquals("Please select at least one contact", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pick).getNextStartedActivity());

        row(pick, R.id.recycler_contact_list, "Anna").performClick();
        click(pick, R.id.tv_next);
        Activity naming = next(pick);
        click(naming, R.id.tv_next);
        assertEquals("Please enter group name", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(naming).getNextStartedActivity());
        // Reading the whole groups root proves nothing was saved for any user.
        assertTrue(read("groups", Object.class).isEmpty());
    }

    @Test
    public void editChangesTheGroupsContactsAndName() {
        contact("Anna", "+919876500001");
        contact("Bob", "+919876500002");
        contact("Carl", "+919876500003");
        Activity home = newGroup(signIn(), "Family", "Anna", "Bob");

        Activity edit = menu(home, "Family", R.id.action_edit);
        assertTrue(edit instanceof EditGroupContactsActivity);
        // A current member's row opens already ticked on the edit screen.
        assertEquals(View.VISIBLE, row(edit, R.id.recycler_contact_list, "Bob").findViewById(R.id.iv_check).getVisibility());
        // Each click toggles a row: the first unticks an existing member and the second ticks a
        // contact not yet in the group.
        row(edit, R.id.recycler_contact_list, "Bob").performClick();
        row(edit, R.id.recycler_contact_list, "Carl").performClick();
        click(edit, R.id.tv_next);
        Activity naming = next(edit);
        // The naming screen opens prefilled with the group's current name.
        assertEquals("Family", ((EditText) naming.findViewById(R.id.et_group_name)).getText().toString());
        type(naming, R.id.et_group_name, "Friends");
        click(naming, R.id.tv_next);

        List<HomeGroupM> groups = read("groups/" + prefs().getString("USER_ID", null), HomeGroupM.class);
        // Editing replaces the group instead of adding one, so there is still only one.
        assertEquals(1, groups.size());
        assertEquals("Friends", groups.get(0).getGroupName());
        assertEquals(Arrays.asList("Anna +919876500001", "Carl +919876500003"), members(groups.get(0)));
        assertTrue(texts(row(home, R.id.recycler_grp_list, "Friends")).contains("Friends"));
    }

    @Test
    public void contactsMenuListsTheGroupsContacts() {
        contact("Anna", "+919876500001");
        contact("Bob", "+919876500002");
        contact("Carl", "+919876500003");
        Activity home = newGroup(signIn(), "Family", "Anna", "Carl");

        Activity attached = menu(home, "Family", R.id.action_contacts);
        assertTrue(attached instanceof AttachedGroupContactsActivity);
        String shown = texts(list(attached, R.id.recycler_contacts));
        // The shown text is passed as the failure message so a failing run prints what the list
        // displayed.
        assertTrue(shown, shown.contains("Anna\n+919876500001\n") && shown.contains("Carl\n+919876500003\n"));
        assertTrue(shown, !shown.contains("Bob"));
    }

    @Test
    public void deleteRemovesTheGroup() {
        contact("Anna", "+919876500001");
        Activity home = newGroup(signIn(), "Family", "Anna");

        // Delete opens no screen, so menu() returns null instead of starting one.
        assertNull(menu(home, "Family", R.id.action_delete));
        assertTrue(read("groups", Object.class).isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rel_no_group).getVisibility());
    }

    @Test
    public void remainingGroupKeepsItsLetterHeaderAfterADelete() {
        contact("Anna", "+919876500001");
        // Chaining works because newGroup returns a home already on its groups tab; both names
        // share the letter F.
        Activity home = newGroup(newGroup(signIn(), "Family", "Anna"), "Friends", "Anna");
        menu(home, "Friends", R.id.action_delete);
        // After one group under a letter is deleted, the remaining group must still show that
        // letter's header.
        assertEquals(View.VISIBLE, row(home, R.id.recycler_grp_list, "Family").findViewById(R.id.tv_first_latter).getVisibility());
    }

    @Test
    public void groupContactsKeepLetterHeadersAfterScrollingBack() {
        // Eight names, two for each of the letters A to D, so each letter has one row with a
        // header and one without.
        String[] names = {"Adam", "Anna", "Bella", "Bob", "Carl", "Cora", "Dan", "Dora"};
        // Numbers run "+919876500000" to "+919876500007" as i goes from 0 to 7.
        for (int i = 0; i < names.length; i++) contact(names[i], "+91987650000" + i);
        Activity home = newGroup(signIn(), "Family", names);
        RecyclerView contacts = list(menu(home, "Family", R.id.action_contacts), R.id.recycler_contacts);
        // The scroll rebinds rows out of order; the header rule must not depend on bind order.
        scrollDownAndBack(contacts);
        // The first row of a letter shows the header; the second row, with the same letter, hides
        // it.
        assertEquals(View.VISIBLE, contacts.getChildAt(0).findViewById(R.id.tv_start_latter).getVisibility());
        assertEquals(View.GONE, contacts.getChildAt(1).findViewById(R.id.tv_start_latter).getVisibility());
    }

    @Test
    public void contactPhotoStreamIsClosedOnceRead() {
        // A one-element array lets the anonymous stream record its close, since a captured local
        // must be effectively final.
        final boolean[] closed = {false};
        Uri photo = Uri.parse("content://com.android.contacts/contacts/1/photo");
        // The resolver returns this stream for the photo uri; its close() override marks the flag.
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[0]) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        // Added to PHONE_CONTACTS directly, because contact() always stores a null photo.
        PHONE_CONTACTS.add(new String[]{"Anna", "+919876500001", photo.toString()});
        Activity home = signIn();
        click(home, R.id.rel_group_combo);
        click(home, R.id.iv_plus);
        // The row is looked up only so the contact list binds and reads the photo; the returned
        // view is not used.
        row(next(home), R.id.recycler_contact_list, "Anna");
        assertTrue(closed[0]);
    }

    /** Home's groups tab, the plus button, the contacts ticked, the name typed; returns the Home it lands on, on its groups tab. */
    private Activity newGroup(Activity home, String name, String... contacts) {
        click(home, R.id.rel_group_combo);
        click(home, R.id.iv_plus);
        Activity pick = next(home);
        for (String contact : contacts) row(pick, R.id.recycler_contact_list, contact).performClick();
        click(pick, R.id.tv_next);
        Activity naming = next(pick);
        type(naming, R.id.et_group_name, name);
        click(naming, R.id.tv_next);
        // The naming screen's finish starts a new home activity, which is started here and
        // switched to its groups tab again.
        Activity back = next(naming);
        click(back, R.id.rel_group_combo);
        return back;
    }

    /** Picks an item of a group row's popup menu; returns the screen it opened, or null. */
    private Activity menu(Activity home, String group, int item) {
        // rlPopup is the row's menu anchor; clicking it shows the popup that the next line reads.
        row(home, R.id.recycler_grp_list, group).findViewById(R.id.rlPopup).performClick();
        // Fires the item's action directly on the latest popup's menu, with no flags, instead of
        // clicking the item in a drawn popup.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
        // Peeking does not consume the started intent, so a null check can come first; next() then
        // consumes and starts it.
        return shadowOf(home).peekNextStartedActivity() == null ? null : next(home);
    }

    private static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // measure with zero specs, then a fixed 1080x1920 layout, makes the RecyclerView create
        // and bind its visible rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View row(Activity activity, int id, String text) {
        RecyclerView list = list(activity, id);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The match needs a text view whose text ends with the given text, so a name that is
            // the tail of another name can match that other row; the first match wins.
            if (texts(list.getChildAt(i)).contains(text + "\n")) return list.getChildAt(i);
        }
        // Fails with the list's visible texts, so the message shows what rows did exist.
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    private static List<String> members(HomeGroupM group) {
        List<String> out = new ArrayList<>();
        // Members keep the stored order of the group's contact list.
        for (UserGroupContactM c : group.getUserGroupContactMS()) out.add(c.getGroupContactName() + " " + c.getGroupContactNumber());
        return out;
    }
}
