/*
 * Shared Robolectric base for the screen tests. Before each test, setUpHost registers Picasso's
 * provider, installs a contacts provider backed by PHONE_CONTACTS under the "com.android.contacts"
 * authority, empties that list and grants the phone permissions the app asks for. The helpers act
 * as a user would. start builds and sets up an activity, next starts whatever a screen last asked
 * for, and click and clickRow press views and then drain the main looper. signIn chains the
 * country picker, number entry and code screens. read fetches a database path once and returns its
 * children, and texts flattens the visible text views for comparison.
 */
package com.pelvotia.replyany;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvotia.replyany.Activities.HomeActivity;
import com.pelvotia.replyany.Activities.LoginActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android plays for the app: PicassoProvider, the phone's contacts, granted
 * permissions; and the steps a user takes, driven through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    /** The phone's contacts: name, number, photo uri (may be null). */
    static final List<String[]> PHONE_CONTACTS = new ArrayList<>();

    /**
     * Answers every query with all of PHONE_CONTACTS, whatever the uri, projection, selection or
     * order; writes change nothing.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns in the order the rows below fill them.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI});
            for (int i = 0; i < PHONE_CONTACTS.size(); i++) {
                String[] c = PHONE_CONTACTS.get(i);
                // Ids start at 1 (i + 1); c[2] is the photo uri and may be null.
                cursor.addRow(new Object[]{i + 1, c[0], c[1], c[2]});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Set in setUpHost before any helper that needs a context runs.
     */
    protected Application app;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // Registered so Picasso's provider is created as on a device.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // The list is static and outlives test instances, so it is emptied before every test.
        PHONE_CONTACTS.clear();
        // Granted up front; a test can deny some of them afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS);
    }

    protected static void contact(String name, String number) {
        PHONE_CONTACTS.add(new String[]{name, number, null});
    }

    protected static void idle() {
        // Runs every task already due on the main looper; delayed tasks stay queued unless time is
        // advanced.
        shadowOf(getMainLooper()).idle();
    }

    protected SharedPreferences prefs() {
        // Must use the same file name as the app, so tests see what the screens saved.
        return app.getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; idle then runs what those
        // steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    /** Starts the activity that the given one started last, with that intent. */
    protected Activity next(Activity from) {
        // Consumes the started intent; if nothing was started the intent is null and the next line
        // throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The same intent is reused, so its extras reach the new activity.
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sets the text directly with no idle; text watchers run during setText.
     */
    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Clicks and then idles, so any dialog, toast or started activity exists when the call
     * returns.
     */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks the first row of the list whose texts start with the given text. */
    protected static void clickRow(Activity activity, int recyclerId, String text) {
        // Laid out at 1080x1920 first, so the rows exist before they are searched.
        RecyclerView list = activity.findViewById(recyclerId);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The row's joined texts must begin with the given text; signIn passes a country name
            // followed by " (".
            if (texts(list.getChildAt(i)).startsWith(text)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** The code the sign-in stand-in sent by "SMS" last, as the log carries it. */
    protected static String sentCode() {
        // Stays null when nothing was logged under the tag.
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneAuthProvider")) {
            // The last log line wins; replaceAll keeps the six digits after ": " and before a
            // space, so "code: 123456 sent" gives "123456", and a line that does not match is kept
            // whole.
            code = item.msg.replaceAll(".*: (\\d{6}) .*", "$1");
        }
        return code;
    }

    /**
     * Signs in as a user would: the number with its country code on LoginActivity, then the code
     * from the "SMS" on AccountOTPActivity. Returns the screen that the sign-in ended on.
     */
    protected Activity signIn(String countryName, String number, boolean rightCode) {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.rel_country_code);
        // Peeked so next() can still start the picker, and kept so receiveResult matches the
        // request.
        Intent pick = shadowOf(login).peekNextStartedActivityForResult().intent;
        Activity countries = next(login);
        type(countries, R.id.et_search, countryName);
        // Lets the search filter run before the rows are searched.
        idle();
        clickRow(countries, R.id.recycler_countries, countryName + " (");
        shadowOf(login).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        type(login, R.id.et_mobile_number, number);
        click(login, R.id.tv_next);
        Activity otp = next(login);
        // A wrong code is "000000" unless the sent code is "000000", in which case it is "111111",
        // so it always differs.
        type(otp, R.id.et_otp, rightCode ? sentCode() : "000000".equals(sentCode()) ? "111111" : "000000");
        click(otp, R.id.tv_verify);
        Intent home = shadowOf(otp).getNextStartedActivity();
        // If verify started nothing, the code screen is returned; otherwise home is started with
        // the intent it was given.
        return home == null ? otp : start(HomeActivity.class, home);
    }

    protected Activity signIn() {
        // The default user, stored as "+919876543210" once the India code is added.
        return signIn("India", "9876543210", true);
    }

    /** The value at a database path, read once as a user of the database would. */
    protected static <T> List<T> read(String path, final Class<T> type) {
        final List<T> values = new ArrayList<>();
        // The listener fires only when idle runs the main looper, so the list is filled only after
        // the idle below.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Each direct child becomes one value of the given type; deeper levels are not
                // flattened.
                for (DataSnapshot child : snapshot.getChildren()) values.add(child.getValue(type));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return values;
    }

    /** The list laid out 300 pixels high, then scrolled down past its end and back up, so its rows bind out of order. */
    protected static void scrollDownAndBack(RecyclerView list) {
        // At 300 pixels only a few rows fit; scrolling 2000 down and then back forces rows to be
        // recycled and bound again.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 300);
        list.scrollBy(0, 2000);
        list.scrollBy(0, -2000);
    }

    /** Every visible text under the view, in layout order. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Views that are invisible or gone are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Every text view adds a line, an empty one included, so a blank text gives a bare "\n".
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            // Children are visited depth first in index order, so texts follow the layout's child
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
