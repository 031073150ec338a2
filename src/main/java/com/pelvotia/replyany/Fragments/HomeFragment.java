/*
 * Shows the user's auto-reply messages and contact groups in two switchable lists, each filled
 * live from a per-user node of a Firebase Realtime Database and rebuilt from scratch on every
 * snapshot. onCreateView reads the user id and trial data from the REPLY_ANY_DATA preferences and
 * builds the database references, init wires the views, adapters and animations, onStart attaches
 * the two value listeners and onStop detaches them. The message listener copies which platforms
 * already have a message into shared preferences and pushes the GENERAL message into
 * MyApplication. onClick reads those results back to allow one message per platform, and a plus
 * button toggles a menu of new-message types or opens group creation. onResume shows a purchase
 * dialog once the stored trial end day has passed for a non-premium user.
 */
package com.pelvotia.replyany.Fragments;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvotia.replyany.Activities.AddNewMessageActivity;
import com.pelvotia.replyany.Activities.HomeActivity;
import com.pelvotia.replyany.Activities.SelectContactsForGorupCreation;
import com.pelvotia.replyany.Adapters.HomeGroupAdapter;
import com.pelvotia.replyany.Adapters.HomeMessageAdapter;
import com.pelvotia.replyany.Models.HomeGroupM;
import com.pelvotia.replyany.Models.HomeMessageM;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.MyApplication;
import com.pelvotia.replyany.Support.NLServiceClassNew41;
import com.pelvotia.replyany.Support.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click listener for the header, platform and plus views registered in init, while
 * the combo toggles and scroll listeners use anonymous listeners. The fields below are view
 * handles and state shared between those listeners and the lifecycle methods.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    View rootView;
    /**
     * Set only by newInstance; getInstance hands it back while it is non-null.
     */
    public static HomeFragment fragment;
    /**
     * Host activity cached in onCreateView; the database callbacks and click handlers use it for
     * preferences, toasts and intents, so it has to be set before onStart attaches the listeners.
     */
    Activity activity;
    RelativeLayout rel_call, rel_sms, rel_whatsapp, rel_facebook, rel_gmail, rel_skype, rel_instagram, rel_msg_combo, rel_grp_combo,
            rel_no_msg, rel_no_group, rel_group, rel_menu, rel_msg_list, rel_group_list, rel_fab, rel_fab_background;
    ImageView iv_right_menu, iv_plus;
    LinearLayout lin_fab;
    RelativeLayout rel_message_list;
    RecyclerView recycler_msg_list, recycler_grp_list;
    HomeMessageAdapter homeMessageAdapter;
    HomeGroupAdapter homeGroupAdapter;
    /**
     * Backing lists handed to the adapters in init; the value listeners clear and refill these
     * same objects in place and then notify the adapters, so assigning new lists here would leave
     * the adapters showing the old ones.
     */
    List<HomeMessageM> homeMessageMS;
    List<HomeGroupM> homeGroupMS;
    /**
     * Per-user message and group nodes under the messages and groups roots, keyed by the stored
     * USER_ID, plus the users root.
     */
    DatabaseReference messageDatabase, groupsDatabase, databaseUsers;
    /**
     * Added in onStart and removed in onStop, so a stopped fragment gets no updates.
     */
    ValueEventListener messageListener, groupsListener;
    /**
     * Read in onCreateView and read again in onResume, so a change to the stored premium flag is
     * seen when the fragment returns to the foreground.
     */
    boolean isPremiumUser;
    float pixelDensity;
    /**
     * True while the message pane is the visible one; decides whether the plus button toggles the
     * new-message menu or opens group creation, and keeps each combo toggle from redoing a switch
     * already made.
     */
    boolean messageListVisible = true;
    String currentDate;
    /**
     * Trial end day as a dd-MM-yyyy string, read once in onCreateView and compared with today's
     * date in onResume.
     */
    String tryalEndDate;
    /**
     * Per-platform flags: the message listener sets them true for each type it finds and writes
     * all five to preferences, and onClick reloads them from preferences on every click.
     */
    boolean isFacebookMsgCreated = false;
    boolean isWhatsappMsgCreated = false;
    boolean isGmailMsgCreated = false;
    boolean isSkypeMsgCreated = false;
    boolean isInstaMsgCreated = false;
    /**
     * True while the new-message menu is open; the scroll listeners and combo toggles read it, and
     * every open and close path in this class updates it.
     */
    boolean isFabOpen = false;

    /**
     * Loaded once in init and reused on every start; fabForward and fabBackward play on the plus
     * icon as the menu opens and closes, while fabOpen and fabClose slide the menu or the plus
     * button in and out.
     */
    Animation fabForward, fabBackward, fabOpen, fabClose, alphaAnimation, slideLeftToRight, slideRightToLeft,
            fadeOutAnim, fadeIn, fadeOut;


    /**
     * Creates a new fragment and remembers it in the static field, replacing any earlier one.
     */
    public static HomeFragment newInstance() {
        fragment = new HomeFragment();
        return fragment;
    }

    /**
     * Returns the remembered fragment or, when newInstance has not run, a new fragment that is not
     * stored, so in that case two calls return two different objects.
     */
    public static HomeFragment getInstance() {
        if (fragment == null) {
            return new HomeFragment();
        } else {
            return fragment;
        }
    }

    /**
     * Inflates the layout, reads the user id, trial end day and premium flag from preferences and
     * builds the per-user database references before init wires the views. The paths use USER_ID
     * as a child key, so that value has to be stored before this fragment is created. Nothing is
     * read from the database here; loading starts in onStart.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        pixelDensity = getResources().getDisplayMetrics().density;
        activity = getActivity();
        // All preference reads and writes in this class go to the private REPLY_ANY_DATA file;
        // USER_ID and TRYAL_END_DATE fall back to null and IS_PREMIUM_USER to false when absent.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("USER_ID", null);
        tryalEndDate = sharedPreferences.getString("TRYAL_END_DATE", null);
        isPremiumUser = sharedPreferences.getBoolean("IS_PREMIUM_USER", false);
        groupsDatabase = FirebaseDatabase.getInstance().getReference("groups").child(userId);
        messageDatabase = FirebaseDatabase.getInstance().getReference("messages").child(userId);
        databaseUsers = FirebaseDatabase.getInstance().getReference("users");
        init();
        return rootView;
    }


    /**
     * Builds both lists, loads the animations, looks up every view, registers this fragment as
     * click listener for the header, platform and plus views, attaches the adapters and installs
     * the scroll and combo-toggle listeners. It needs rootView already inflated, since every
     * lookup goes through it. The lists start empty until the database listeners fill them.
     */
    public void init() {
        homeMessageMS = new ArrayList<>();
        homeGroupMS = new ArrayList<>();
        fabForward = AnimationUtils.loadAnimation(getContext(), R.anim.fab_forward);
        fabBackward = AnimationUtils.loadAnimation(getContext(), R.anim.fab_backward);
        fabOpen = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_dialog);
        fabClose = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_down);
        alphaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha);
        slideLeftToRight = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_to_right);
        slideRightToLeft = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_to_left);
        fadeOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);

        rel_call = (RelativeLayout) rootView.findViewById(R.id.rel_call);
        rel_sms = (RelativeLayout) rootView.findViewById(R.id.rel_sms);
        rel_whatsapp = (RelativeLayout) rootView.findViewById(R.id.rel_whatsapp);
        rel_facebook = (RelativeLayout) rootView.findViewById(R.id.rel_facebook);
        rel_skype = (RelativeLayout) rootView.findViewById(R.id.rel_skype);
        rel_instagram = (RelativeLayout) rootView.findViewById(R.id.rel_instagram);
        rel_gmail = (RelativeLayout) rootView.findViewById(R.id.rel_gmail);

        iv_right_menu = (ImageView) rootView.findViewById(R.id.iv_right_menu);
        rel_menu = (RelativeLayout) rootView.findViewById(R.id.rel_menu);
        iv_plus = (ImageView) rootView.findViewById(R.id.iv_plus);

        rel_fab = (RelativeLayout) rootView.findViewById(R.id.rel_fab);
        rel_fab_background = (RelativeLayout) rootView.findViewById(R.id.rel_fab_background);
        rel_msg_combo = (RelativeLayout) rootView.findViewById(R.id.rel_msg_combo);
        rel_grp_combo = (RelativeLayout) rootView.findViewById(R.id.rel_group_combo);

        rel_msg_list = (RelativeLayout) rootView.findViewById(R.id.rel_msg_list);
        rel_group_list = (RelativeLayout) rootView.findViewById(R.id.rel_group_list);

        rel_message_list = (RelativeLayout) rootView.findViewById(R.id.rel_message_list);
        rel_group = (RelativeLayout) rootView.findViewById(R.id.rel_group);


        recycler_msg_list = (RecyclerView) rootView.findViewById(R.id.recycler_msg_list);
        recycler_grp_list = (RecyclerView) rootView.findViewById(R.id.recycler_grp_list);

        lin_fab = (LinearLayout) rootView.findViewById(R.id.lin_fab);
        rel_no_msg = (RelativeLayout) rootView.findViewById(R.id.rel_no_msg);
        rel_no_group = (RelativeLayout) rootView.findViewById(R.id.rel_no_group);

        // The empty-message placeholder stays hidden until the first message snapshot chooses
        // between it and the list; the group placeholder keeps its layout state until the first
        // group snapshot.
        rel_no_msg.setVisibility(View.GONE);
        rel_menu.setOnClickListener(this);
        iv_plus.setOnClickListener(this);
        rel_call.setOnClickListener(this);
        rel_sms.setOnClickListener(this);
        rel_whatsapp.setOnClickListener(this);
        rel_facebook.setOnClickListener(this);
        rel_skype.setOnClickListener(this);
        rel_instagram.setOnClickListener(this);
        rel_gmail.setOnClickListener(this);
        iv_right_menu.setOnClickListener(this);

        // Both lists are vertical and not reversed; each adapter receives the list object created
        // at the top of init, which the listeners later refill.
        recycler_msg_list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        homeMessageAdapter = new HomeMessageAdapter(getActivity(), homeMessageMS);
        recycler_msg_list.setAdapter(homeMessageAdapter);

        recycler_grp_list.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        homeGroupAdapter = new HomeGroupAdapter(getActivity(), homeGroupMS);
        recycler_grp_list.setAdapter(homeGroupAdapter);

        // Hide the plus button while scrolling down, show it again when scrolling up
        recycler_msg_list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A positive dy means the content moved up as the user scrolls down, so the plus
                // button hides; zero or negative dy lands in the else branch and shows it. While
                // the menu is open neither branch acts.
                if (dy > 0) {
                    if (!isFabOpen) {
                        iv_plus.setVisibility(View.GONE);
                        iv_plus.startAnimation(fabClose);
                    }

                } else {
                    if (!isFabOpen) {
                        iv_plus.startAnimation(fabOpen);
                        iv_plus.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Same hide-and-show rule for the group list, sharing isFabOpen and the same animation
        // objects as the message list.
        recycler_grp_list.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dy > 0) {
                    if (!isFabOpen) {
                        iv_plus.setVisibility(View.GONE);
                        iv_plus.startAnimation(fabClose);
                    }

                } else {
                    if (!isFabOpen) {
                        iv_plus.startAnimation(fabOpen);
                        iv_plus.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Switches back to the message pane only when the group pane is showing, and animates the
        // plus button back into view in case a scroll had hidden it.
        rel_msg_combo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!messageListVisible) {
                    rel_message_list.setVisibility(View.VISIBLE);
                    rel_group.setVisibility(View.GONE);
                    if (!isFabOpen) {
                        iv_plus.startAnimation(fabOpen);
                        iv_plus.setVisibility(View.VISIBLE);
                    }
                    messageListVisible = true;
                }

            }
        });


        // Switches to the group pane only when the message pane is showing. An open new-message
        // menu is closed here together with its background, since on the group pane the plus
        // button starts group creation; with the menu closed the plus button is animated back into
        // view.
        rel_grp_combo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (messageListVisible) {

                    rel_message_list.setVisibility(View.GONE);
                    rel_group.setVisibility(View.VISIBLE);

                    if (!isFabOpen) {
                        iv_plus.startAnimation(fabOpen);
                        iv_plus.setVisibility(View.VISIBLE);
                    } else {
                        iv_plus.startAnimation(fabBackward);
                        rel_fab_background.startAnimation(fadeOutAnim);
                        rel_fab_background.setVisibility(View.GONE);
                        rel_fab.setVisibility(View.GONE);
                        rel_fab.startAnimation(fabClose);
                        isFabOpen = false;
                    }

                    messageListVisible = false;
                }
            }
        });

    }



    /**
     * Reports whether NLServiceClassNew41 is among the running services by matching its fully
     * qualified class name against each entry; the first match returns true and an empty list
     * returns false. The callers use the result to decide whether to open the notification
     * listener settings.
     */
    private boolean isNLServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NLServiceClassNew41.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refreshes the premium flag and compares today with the stored trial end day, both parsed
     * with the same dd-MM-yyyy pattern so each lands on midnight of its day. compareTo is positive
     * only when today is later: on the end day itself it is zero and no popup appears, while from
     * the next day on every resume of a non-premium user shows the dialog again.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {

            SharedPreferences sharedPreferences = activity.getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
            isPremiumUser = sharedPreferences.getBoolean("IS_PREMIUM_USER", false);

            SimpleDateFormat myFormat = new SimpleDateFormat("dd-MM-yyyy");
            currentDate = getCurrentDate();
            Date date1 = myFormat.parse(currentDate);
            // A null or badly formatted end date makes parse throw; the catch below prints it and
            // no popup is shown.
            Date date2 = myFormat.parse(tryalEndDate);

            if (date1.compareTo(date2) > 0 && isPremiumUser == false) {
                showBuyNowPopup();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh modal dialog each time it is called. Touches outside it do not close it;
     * Cancel only dismisses, and Buy now asks the host to show its premium screen before
     * dismissing, which requires the host to be a HomeActivity or the cast throws.
     */
    public void showBuyNowPopup() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_tryal_period);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        TextView tv_buy_now = (TextView) dialog.findViewById(R.id.tv_buy_now);
        TextView tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        tv_buy_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity) getActivity()).goPremiumFragment();
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Shows the notification-settings popup anchored to the right menu icon. Its handled item,
     * matched by its displayed title, opens the system notification listener settings only when
     * the service is not already running, and every item click is reported as handled.
     */
    public void showNotificationSettingsPopup() {
        PopupMenu popup = new PopupMenu(getActivity(), iv_right_menu);
        try {
            // Force the popup menu to show item icons through its internal helper
            Field[] fields = popup.getClass().getDeclaredFields();
            // Finds PopupMenu's private mPopup field and calls setForceShowIcon(true) on the
            // helper it holds through reflection, so menu icons are drawn. If the field or method
            // is missing or inaccessible, the exception is printed and the menu still shows
            // without forced icons.
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.notification_setting_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The check compares the item's title text, so it depends on the menu resource
                // using exactly this title.
                if (item.getTitle().equals("Notification Setting")) {
                    if (!isNLServiceRunning()) {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        startActivity(intent);
                    }
                }
                return true;
            }
        });
        popup.show();
    }


    /**
     * Shows a progress dialog and attaches new listeners to the message and group nodes; Firebase
     * delivers the current contents once and again on every change until onStop removes them. Each
     * start creates new listener objects and stores them in the fields, which onStop needs to
     * remove the right ones.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The progress dialog opened here is hidden only by the groups listener's onDataChange or
        // onCancelled. Message updates and their onCancelled leave it as it is.
        Utils.showTransparentDialog(getActivity());


        // The assignment inside the call stores this listener in messageListener for removal in
        // onStop.
        messageDatabase.addValueEventListener(messageListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each snapshot holds the whole node, so the list is cleared and rebuilt from its
                // children in order rather than merged.
                homeMessageMS.clear();
                for (DataSnapshot postSnapShot : dataSnapshot.getChildren()) {

                    HomeMessageM homeMessageM = postSnapShot.getValue(HomeMessageM.class);
                    homeMessageMS.add(homeMessageM);

                }
                // An empty node shows the no-messages placeholder instead of the list.
                if (homeMessageMS.size() == 0) {
                    rel_no_msg.setVisibility(View.VISIBLE);
                    recycler_msg_list.setVisibility(View.GONE);
                } else {
                    rel_no_msg.setVisibility(View.GONE);
                    recycler_msg_list.setVisibility(View.VISIBLE);
                }

                // Scans every message by type. For GENERAL it pushes contacts, text and id into
                // MyApplication and persists the id, so with several GENERAL messages the last one
                // in snapshot order wins. Each platform type sets its flag and writes it at once,
                // while CALL, SMS and any other type change nothing here.
                for (int i = 0; i < homeMessageMS.size(); i++) {

                    HomeMessageM homeMessageM = homeMessageMS.get(i);

                    if (homeMessageM.getMessageType().equals("GENERAL")) {
                        MyApplication.getInstance().setGeneralMessageContacts(homeMessageM.getUserMessageContacts());
                        MyApplication.getInstance().setGeneralMessage(homeMessageM.getMessage());
                        MyApplication.getInstance().setGeneralMessageId(homeMessageM.getMessageId());
                        // commit writes synchronously on the main thread, once for each matching
                        // message and once more after the loop.
                        SharedPreferences.Editor prefsEditor = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                        prefsEditor.putString("GENERAL_MESSAGE_ID", homeMessageM.getMessageId());
                        prefsEditor.commit();
                    }
                    else if(homeMessageM.getMessageType().equals("FACEBOOK")) {
                        isFacebookMsgCreated = true;
                        SharedPreferences.Editor prefsEditor = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                        prefsEditor.putBoolean("IS_FACEBOOK_MESSAGE_CREATED", true);
                        prefsEditor.commit();
                    }
                    else if(homeMessageM.getMessageType().equals("WHATSAPP")) {
                        isWhatsappMsgCreated = true;
                        SharedPreferences.Editor prefsEditor = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                        prefsEditor.putBoolean("IS_WHATSAPP_MESSAGE_CREATED", true);
                        prefsEditor.commit();
                    }
                    else if(homeMessageM.getMessageType().equals("GMAIL")) {
                        isGmailMsgCreated = true;
                        SharedPreferences.Editor prefsEditor = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                        prefsEditor.putBoolean("IS_GMAIL_MESSAGE_CREATED", true);
                        prefsEditor.commit();
                    }
                    else if(homeMessageM.getMessageType().equals("SKYPE")) {
                        isSkypeMsgCreated = true;
                        SharedPreferences.Editor prefsEditor = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                        prefsEditor.putBoolean("IS_SKYPE_MESSAGE_CREATED", true);
                        prefsEditor.commit();
                    }
                    else if(homeMessageM.getMessageType().equals("INSTAGRAM")) {
                        isInstaMsgCreated = true;
                        SharedPreferences.Editor prefsEditor = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                        prefsEditor.putBoolean("IS_INSTA_MESSAGE_CREATED", true);
                        prefsEditor.commit();
                    }

                }

                // Writes the current value of all five flag fields in one commit after the scan; a
                // flag not set in this scan keeps whatever value the field already held.
                SharedPreferences.Editor prefsEditor = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                prefsEditor.putBoolean("IS_FACEBOOK_MESSAGE_CREATED", isFacebookMsgCreated);
                prefsEditor.putBoolean("IS_WHATSAPP_MESSAGE_CREATED", isWhatsappMsgCreated);
                prefsEditor.putBoolean("IS_GMAIL_MESSAGE_CREATED", isGmailMsgCreated);
                prefsEditor.putBoolean("IS_SKYPE_MESSAGE_CREATED", isSkypeMsgCreated);
                prefsEditor.putBoolean("IS_INSTA_MESSAGE_CREATED", isInstaMsgCreated);
                prefsEditor.commit();
                // The adapter wraps the same list object, so notifying it after the rebuild is
                // enough to redraw.
                homeMessageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        // Same rebuild pattern for groups: clear, refill from the snapshot's children, switch the
        // empty placeholder and notify the adapter.
        groupsDatabase.addValueEventListener(groupsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                homeGroupMS.clear();
                for (DataSnapshot postSnapShot : dataSnapshot.getChildren()) {

                    HomeGroupM homeGroupM = postSnapShot.getValue(HomeGroupM.class);
                    homeGroupMS.add(homeGroupM);

                }
                if (homeGroupMS.size() == 0) {
                    rel_no_group.setVisibility(View.VISIBLE);
                    recycler_grp_list.setVisibility(View.GONE);
                } else {
                    rel_no_group.setVisibility(View.GONE);
                    recycler_grp_list.setVisibility(View.VISIBLE);
                }
                homeGroupAdapter.notifyDataSetChanged();
                // This and onCancelled below are the only places that close the dialog opened in
                // onStart.
                Utils.hideTransparentProgressDialog();
            }

            // A failed or denied group read closes the progress dialog and tells the user; the
            // list keeps its previous contents.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Utils.hideTransparentProgressDialog();
                Toast.makeText(activity, "Your groups could not be loaded, please try again later", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Detaches the two listeners stored in onStart, so no callback reaches the views while the
     * fragment is stopped; onStart attaches new ones when it starts again.
     */
    @Override
    public void onStop() {
        super.onStop();
        messageDatabase.removeEventListener(messageListener);
        groupsDatabase.removeEventListener(groupsListener);
    }

    @Override
    public void onClick(View view) {
        // Reloads the five platform flags from preferences on every click, so they match what the
        // message listener last committed.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE);
        isFacebookMsgCreated = sharedPreferences.getBoolean("IS_FACEBOOK_MESSAGE_CREATED", false);
        isWhatsappMsgCreated = sharedPreferences.getBoolean("IS_WHATSAPP_MESSAGE_CREATED", false);
        isGmailMsgCreated = sharedPreferences.getBoolean("IS_GMAIL_MESSAGE_CREATED", false);
        isSkypeMsgCreated = sharedPreferences.getBoolean("IS_SKYPE_MESSAGE_CREATED", false);
        isInstaMsgCreated = sharedPreferences.getBoolean("IS_INSTA_MESSAGE_CREATED", false);

        // Platform buttons other than CALL and SMS allow one message per platform by scanning the
        // messages from the last snapshot; CALL and SMS open the editor without a check.
        switch (view.getId()) {
            case R.id.rel_menu:
                ((HomeActivity) activity).performNavMenuAction();
                break;
            // Opens the editor for this type and then toggles the new-message menu: a closed menu
            // opens without its dimmed background, and an open one closes along with the
            // background.
            case R.id.rel_call:
                openNewMessageActivity("CALL");
                if (!isFabOpen) {
                    iv_plus.startAnimation(fabForward);
                    rel_fab.startAnimation(fabOpen);
                    rel_fab.setVisibility(View.VISIBLE);
                    isFabOpen = true;
                } else {
                    iv_plus.startAnimation(fabBackward);
                    rel_fab.setVisibility(View.GONE);
                    rel_fab_background.startAnimation(fadeOutAnim);
                    rel_fab_background.setVisibility(View.GONE);
                    rel_fab.startAnimation(fabClose);
                    isFabOpen = false;
                }
                break;
            case R.id.rel_sms:
                openNewMessageActivity("SMS");
                if (!isFabOpen) {
                    iv_plus.startAnimation(fabForward);
                    rel_fab.startAnimation(fabOpen);
                    rel_fab.setVisibility(View.VISIBLE);
                    isFabOpen = true;
                } else {
                    iv_plus.startAnimation(fabBackward);
                    rel_fab.setVisibility(View.GONE);
                    rel_fab_background.startAnimation(fadeOutAnim);
                    rel_fab_background.setVisibility(View.GONE);
                    rel_fab.startAnimation(fabClose);
                    isFabOpen = false;
                }
                break;
            // If the last snapshot already holds a WHATSAPP message, the flag is stored, a toast
            // explains the limit and nothing opens; otherwise the editor opens and the menu
            // toggles as for CALL. Before the first snapshot arrives the list is empty, so the
            // check passes.
            case R.id.rel_whatsapp:
                boolean isWhatsapp = false;
                // Stops at the first match, so one existing message of this type is enough to
                // block another.
                for(int i=0; i < homeMessageMS.size(); i++) {
                    HomeMessageM homeMessageM = homeMessageMS.get(i);
                    if(homeMessageM.getMessageType().equals("WHATSAPP")) {
                        isWhatsapp = true;
                        SharedPreferences.Editor prefsEditor = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                        prefsEditor.putBoolean("IS_WHATSAPP_MESSAGE_CREATED", true);
                        prefsEditor.commit();
                        break;
                    }
                }
                if(!isWhatsapp) {
                    openNewMessageActivity("WHATSAPP");
                    if (!isFabOpen) {
                        iv_plus.startAnimation(fabForward);
                        rel_fab.startAnimation(fabOpen);
                        rel_fab.setVisibility(View.VISIBLE);
                        isFabOpen = true;
                    } else {
                        iv_plus.startAnimation(fabBackward);
                        rel_fab.setVisibility(View.GONE);
                        rel_fab_background.startAnimation(fadeOutAnim);
                        rel_fab_background.setVisibility(View.GONE);
                        rel_fab.startAnimation(fabClose);
                        isFabOpen = false;
                    }
                }
                else {
                    Toast.makeText(activity, "You can not create more then one message for whatsapp", Toast.LENGTH_LONG).show();
                }
                break;
            // Same one-per-platform check and menu toggle as WhatsApp, applied to FACEBOOK.
            case R.id.rel_facebook:
                boolean isFacebook = false;
                for(int i=0; i < homeMessageMS.size(); i++) {
                    HomeMessageM homeMessageM = homeMessageMS.get(i);
                    if(homeMessageM.getMessageType().equals("FACEBOOK")) {
                        isFacebook = true;
                        SharedPreferences.Editor prefsEditor = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                        prefsEditor.putBoolean("IS_FACEBOOK_MESSAGE_CREATED", true);
                        prefsEditor.commit();
                        break;
                    }
                }
                if(!isFacebook) {
                    openNewMessageActivity("FACEBOOK");
                    if (!isFabOpen) {
                        iv_plus.startAnimation(fabForward);
                        rel_fab.startAnimation(fabOpen);
                        rel_fab.setVisibility(View.VISIBLE);
                        isFabOpen = true;
                    } else {
                        iv_plus.startAnimation(fabBackward);
                        rel_fab.setVisibility(View.GONE);
                        rel_fab_background.startAnimation(fadeOutAnim);
                        rel_fab_background.setVisibility(View.GONE);
                        rel_fab.startAnimation(fabClose);
                        isFabOpen = false;
                    }
                }
                else {
                    Toast.makeText(activity, "You can not create more then one message for facebook", Toast.LENGTH_LONG).show();
                }
                break;
            // Same check and toggle, applied to SKYPE.
            case R.id.rel_skype:
                boolean isSkype = false;
                for(int i=0; i < homeMessageMS.size(); i++) {
                    HomeMessageM homeMessageM = homeMessageMS.get(i);
                    if(homeMessageM.getMessageType().equals("SKYPE")) {
                        isSkype = true;
                        SharedPreferences.Editor prefsEditor = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                        prefsEditor.putBoolean("IS_SKYPE_MESSAGE_CREATED", true);
                        prefsEditor.commit();
                        break;
                    }
                }
                if(!isSkype) {
                    openNewMessageActivity("SKYPE");
                    if (!isFabOpen) {
                        iv_plus.startAnimation(fabForward);
                        rel_fab.startAnimation(fabOpen);
                        rel_fab.setVisibility(View.VISIBLE);
                        isFabOpen = true;
                    } else {
                        iv_plus.startAnimation(fabBackward);
                        rel_fab.setVisibility(View.GONE);
                        rel_fab_background.startAnimation(fadeOutAnim);
                        rel_fab_background.setVisibility(View.GONE);
                        rel_fab.startAnimation(fabClose);
                        isFabOpen = false;
                    }
                }
                else {
                    Toast.makeText(activity, "You can not create more then one message for skype", Toast.LENGTH_LONG).show();
                }
                break;
            // Same check and toggle for INSTAGRAM; the flag key uses the INSTA spelling that the
            // message listener also writes.
            case R.id.rel_instagram:
                boolean isInsta = false;
                for(int i=0; i < homeMessageMS.size(); i++) {
                    HomeMessageM homeMessageM = homeMessageMS.get(i);
                    if(homeMessageM.getMessageType().equals("INSTAGRAM")) {
                        isInsta = true;
                        SharedPreferences.Editor prefsEditor = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                        prefsEditor.putBoolean("IS_INSTA_MESSAGE_CREATED", true);
                        prefsEditor.commit();
                        break;
                    }
                }
                if(!isInsta) {
                    openNewMessageActivity("INSTAGRAM");
                    if (!isFabOpen) {
                        iv_plus.startAnimation(fabForward);
                        rel_fab.startAnimation(fabOpen);
                        rel_fab.setVisibility(View.VISIBLE);
                        isFabOpen = true;
                    } else {
                        iv_plus.startAnimation(fabBackward);
                        rel_fab.setVisibility(View.GONE);
                        rel_fab_background.startAnimation(fadeOutAnim);
                        rel_fab_background.setVisibility(View.GONE);
                        rel_fab.startAnimation(fabClose);
                        isFabOpen = false;
                    }
                }
                else {
                    Toast.makeText(activity, "You can not create more then one message for instagram", Toast.LENGTH_LONG).show();
                }
                break;
            // Same check and toggle, applied to GMAIL.
            case R.id.rel_gmail:
                boolean isGmail = false;
                for(int i=0; i < homeMessageMS.size(); i++) {
                    HomeMessageM homeMessageM = homeMessageMS.get(i);
                    if(homeMessageM.getMessageType().equals("GMAIL")) {
                        isGmail = true;
                        SharedPreferences.Editor prefsEditor = activity.getApplicationContext().getSharedPreferences("REPLY_ANY_DATA", Context.MODE_PRIVATE).edit();
                        prefsEditor.putBoolean("IS_GMAIL_MESSAGE_CREATED", true);
                        prefsEditor.commit();
                        break;
                    }
                }
                if(!isGmail) {
                    openNewMessageActivity("GMAIL");

                    if (!isFabOpen) {
                        iv_plus.startAnimation(fabForward);
                        rel_fab.startAnimation(fabOpen);
                        rel_fab.setVisibility(View.VISIBLE);
                        isFabOpen = true;
                    } else {
                        iv_plus.startAnimation(fabBackward);
                        rel_fab.setVisibility(View.GONE);
                        rel_fab_background.startAnimation(fadeOutAnim);
                        rel_fab_background.setVisibility(View.GONE);
                        rel_fab.startAnimation(fabClose);
                        isFabOpen = false;
                    }
                }
                else {
                    Toast.makeText(activity, "You can not create more then one message for gmail", Toast.LENGTH_LONG).show();
                }
                break;
            // Pane switch with animations: the incoming group pane slides in from the right while
            // the message pane fades out.
            case R.id.rel_group_list:
                rel_group.setVisibility(View.VISIBLE);
                rel_message_list.setVisibility(View.GONE);
                rel_group.startAnimation(slideRightToLeft);
                rel_message_list.startAnimation(fadeOutAnim);
                break;
            // Opposite switch: the message pane slides in from the left while the group pane fades
            // out.
            case R.id.rel_msg_list:
                rel_message_list.setVisibility(View.VISIBLE);
                rel_group.setVisibility(View.GONE);
                rel_message_list.startAnimation(slideLeftToRight);
                rel_group.startAnimation(fadeOutAnim);
                break;
            // Sends the user to the system notification listener settings unless the service is
            // already running, in which case a toast says permission is already given.
            case R.id.iv_right_menu:
                if (!isNLServiceRunning()) {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(activity, "You have already given permission", Toast.LENGTH_LONG).show();
                }
                break;
            // On the message pane the plus button toggles the menu, fading the dimmed background
            // in on open and out on close; on the group pane it starts contact selection for a new
            // group.
            case R.id.iv_plus:
                if (messageListVisible) {
                    if (!isFabOpen) {
                        iv_plus.startAnimation(fabForward);
                        rel_fab_background.startAnimation(fadeIn);
                        rel_fab_background.setVisibility(View.VISIBLE);
                        rel_fab.startAnimation(fabOpen);
                        rel_fab.setVisibility(View.VISIBLE);
                        isFabOpen = true;
                    } else {
                        iv_plus.startAnimation(fabBackward);
                        rel_fab_background.startAnimation(fadeOutAnim);
                        rel_fab_background.setVisibility(View.GONE);
                        rel_fab.setVisibility(View.GONE);
                        rel_fab.startAnimation(fabClose);
                        isFabOpen = false;
                    }
                } else {
                    Intent intent = new Intent(activity, SelectContactsForGorupCreation.class);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Starts the message editor with the chosen type in the messageType extra; in this class the
     * values passed are CALL, SMS, WHATSAPP, FACEBOOK, SKYPE, INSTAGRAM and GMAIL.
     */
    public void openNewMessageActivity(String type) {
        Intent intent = new Intent(activity, AddNewMessageActivity.class);
        intent.putExtra("messageType", type);
        startActivity(intent);
    }

    /**
     * Formats the current moment as dd-MM-yyyy in the default time zone, the same pattern onResume
     * parses with, so the string parses back to midnight of today. It also prints the raw time to
     * standard output.
     */
    public String getCurrentDate() {
        Calendar c = Calendar.getInstance();
        Date time = c.getTime();
        System.out.println("Current time => " + time);

        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        String formattedDate = df.format(time);
        return formattedDate;
    }
}
