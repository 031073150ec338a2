/*
 * Shows the list of premium features and runs the in-app purchase of one item through IabHelper.
 * init starts the helper's setup, wires the menu and purchase buttons, and fills a fixed list of
 * eight feature rows for the adapter. A tap on the purchase text launches the purchase flow with
 * request code 10001; a successful purchase of ITEM_SKU leads to consumirAgua, which queries the
 * inventory, and the inventory callback then consumes that purchase. The three asynchronous helper
 * calls catch IabAsyncInProgressException and only print its stack trace, while setup and purchase
 * failures are shown as toasts.
 */
package com.pelvotia.replyany.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvotia.replyany.Activities.HomeActivity;
import com.pelvotia.replyany.Adapters.GoPremiumAdapter;
import com.pelvotia.replyany.Models.GoPremiumM;
import com.pelvotia.replyany.R;
import com.pelvotia.replyany.Support.util.IabHelper;
import com.pelvotia.replyany.Support.util.IabResult;
import com.pelvotia.replyany.Support.util.Inventory;
import com.pelvotia.replyany.Support.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class GoPremiumFragment extends Fragment {
    //IAB
    String base64EncodedPublicKey;
    /**
     * Set to true only in the setup callback when setup succeeds; a failed setup leaves it false.
     */
    public boolean payListo = false;
    public IabHelper mHelper;
    /**
     * The same constant is used to launch the purchase, to match the returned purchase and to pick
     * the purchase out of the inventory, so all three steps refer to one item.
     */
    static final String ITEM_SKU = "4941_yna_ylper";

    //Fragments
    public static GoPremiumFragment fragment;

    //UI
    View rootView;
    TextView tv_purchase_now;
    RelativeLayout rel_menu;

    //List
    List<GoPremiumM> goPremiumMS;

    //Adapters
    GoPremiumAdapter goPremiumAdapter;

    /* *****************************************GoPremiumFragment-defaults********************************************
  ******************************************************************************************************/

    public static GoPremiumFragment newInstance() {
        // Kept in the static field so that getInstance returns this instance afterwards.
        fragment = new GoPremiumFragment();
        return fragment;
    }

    public static GoPremiumFragment getInstance() {
        // Before newInstance has run, every call builds an unstored fragment and the static field
        // stays null.
        if (fragment == null) {
            return new GoPremiumFragment();
        } else {
            return fragment;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_go_premium, container, false);

        init();
        return rootView;
    }

    public void init() {
        goPremiumMS = new ArrayList<>();

        //set inAppBilling
        base64EncodedPublicKey = getString(R.string.in_app_billing_api_key);
        mHelper = null;
        // The helper is built from the activity and the key read from string resources; the
        // outcome of setup arrives through the listener below, not as a return value.
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                if (result.isSuccess()) {
                    payListo = true;

                } else {
                    // On failure only a toast is shown and mHelper stays assigned, so a later tap
                    // still reaches goPremium.
                    Toast.makeText(getActivity(), "In-app billing failed", Toast.LENGTH_LONG).show();
                }
            }
        });

        //widgets
        RecyclerView recycler_features = (RecyclerView) rootView.findViewById(R.id.recycler_features);
        rel_menu = (RelativeLayout) rootView.findViewById(R.id.rel_menu);
        tv_purchase_now = (TextView) rootView.findViewById(R.id.tv_purchase_now);

        //functions

        rel_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).performNavMenuAction();
            }
        });

        tv_purchase_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // flagEndAsync is called on the helper before every launch attempt, then the
                // purchase flow starts.
                if (mHelper != null) mHelper.flagEndAsync();
                goPremium();
            }
        });

        //add data to array
        goPremiumMS.add(new GoPremiumM(R.drawable.call_msg_green_circle, R.drawable.ic_call_premium, "Call"));
        goPremiumMS.add(new GoPremiumM(R.drawable.call_msg_green_circle, R.drawable.ic_message_premium, "Sms Message"));
        goPremiumMS.add(new GoPremiumM(R.drawable.gmail_blue_circle, R.drawable.ic_gmail, "Gmail"));
        goPremiumMS.add(new GoPremiumM(R.drawable.skype_blue_circle, R.drawable.ic_skype_premium, "Skype"));
        goPremiumMS.add(new GoPremiumM(R.drawable.whatsapp_green_circle, R.drawable.ic_whatsapp_premium, "Whatsapp"));
        goPremiumMS.add(new GoPremiumM(R.drawable.facebook_blue_circle, R.drawable.ic_facebook_premium, "Facebook"));
        goPremiumMS.add(new GoPremiumM(R.drawable.insta_orange_circle, R.drawable.ic_instagram_premium, "Instagram"));
        goPremiumMS.add(new GoPremiumM(R.drawable.remove_ads_circle, R.drawable.ic_remove, "Remove Ads"));

        //set adapter
        recycler_features.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The adapter is created after the list is filled, so it shows all eight rows from the
        // start without a notify call.
        goPremiumAdapter = new GoPremiumAdapter(getActivity(), goPremiumMS);
        recycler_features.setAdapter(goPremiumAdapter);

    }

    /**
     * Three outcomes: a failure shows a toast and returns, a success for another SKU does nothing,
     * and a success for ITEM_SKU starts the consume chain through consumirAgua.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishListner = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {

                Toast.makeText(getActivity(), "In-app billing failed please try again later.", Toast.LENGTH_LONG).show();
                return;

            } else if (purchase.getSku().equals(ITEM_SKU)) {
                consumirAgua();
            }

        }
    };

    public void goPremium() {
        try {
            // 10001 is the request code that onActivityResult checks; if the helper reports an
            // operation already in progress, the exception is caught and only logged, so the tap
            // has no visible effect.
            mHelper.launchPurchaseFlow(getActivity(), ITEM_SKU, 10001, mPurchaseFinishListner, "Reply Any Subscription");
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();

        }
    }

    IabHelper.QueryInventoryFinishedListener mInventoryFinishListner = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {

            // Only a successful query goes on; inv.getPurchase(ITEM_SKU) selects this item's
            // purchase from the inventory and passes it to consumeAsync with
            // mConsumeFinishedListner as the callback.
            if (!result.isFailure()) {
                try {
                    mHelper.consumeAsync(inv.getPurchase(ITEM_SKU), mConsumeFinishedListner);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public void consumirAgua() {
        try {
            // The query result arrives in mInventoryFinishListner, which performs the actual
            // consume.
            mHelper.queryInventoryAsync(mInventoryFinishListner);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListner = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            result.isSuccess();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the purchase request code is handled; the toast shows the raw result code, for
        // example -1 when the result is RESULT_OK.
        if (requestCode == 10001) {
            Toast.makeText(getActivity(), "OnActivityResult: " + resultCode, Toast.LENGTH_SHORT).show();
        }
    }

}
