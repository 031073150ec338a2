/*
 * Captures parts of a notification: a random id, package name, PendingIntent, remote inputs, tag,
 * extras bundle and pages. The nested ReplyIntentSender answers a notification action by putting
 * reply text into its first remote input and firing the action's PendingIntent.
 */
package com.pelvotia.replyany.Support;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import java.util.ArrayList;
import java.util.UUID;

public class NotificationWear {

    public String id = UUID.randomUUID().toString();
    public String packageName = "";
    public PendingIntent pendingIntent;
    public ArrayList<RemoteInput> remoteInputs = new ArrayList();
    public String tag;
    public Bundle bundle;
    public ArrayList<Notification> pages = new ArrayList();

    public static class ReplyIntentSender {
        public final Notification.Action action;

        public ReplyIntentSender(Notification.Action action) {
            this.action = action;
        }

        /**
         * Notification.Action.getRemoteInputs and android.app.RemoteInput exist only from this API
         * level on.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
        private boolean sendNativeIntent(Context context, String replyMessage) {
            android.app.RemoteInput[] remoteInputs = this.action.getRemoteInputs();
            // An action without remote inputs cannot carry typed text, so nothing is sent.
            if (remoteInputs == null || remoteInputs.length <= 0) {
                return false;
            }
            android.app.RemoteInput remoteInput = remoteInputs[0];
            Intent replyIntent = new Intent();
            Bundle results = new Bundle();
            results.putCharSequence(remoteInput.getResultKey(), replyMessage);
            // Every remote input of the action is passed in, but the bundle holds only the first
            // one's key, so only that input receives the reply text.
            android.app.RemoteInput.addResultsToIntent(this.action.getRemoteInputs(), replyIntent, results);
            try {
                // Returns true once the PendingIntent is sent; a CanceledException or any other
                // failure is printed and yields false.
                this.action.actionIntent.send(context, 0, replyIntent);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

    }

}
