/*
 * Reads every contact e-mail row and lets the user tick entries in a multi-choice dialog. It
 * stores the ticked contacts in the static invitees list and hands their addresses to MailHelper
 * with an invitation text. Control runs from the permission check, through the contacts query and
 * the dialog, to the positive button and then sendInvitation. The dialog's two callbacks share the
 * contacts list and the checked array by position.
 */
package com.mm.views.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mm.views.R;
import com.mm.views.model.AppPropertiesConstants;
import com.mm.views.model.Contacts;

import java.util.ArrayList;

import app.core.AppConfig;
import app.helper.AppProperties;
import app.helper.MailHelper;

/**
 * Inviting friends by e-mail: the user picks contacts that have an e-mail address and the mail
 * app opens with an invitation addressed to them. The picked contacts stay in {@link #invitees}
 * for the screen that reports them to the server once the user is back from the mail app.
 */
public final class InviteUtil {

    /** The contacts picked last. */
    public static ArrayList<Contacts> invitees = new ArrayList<>();

    private InviteUtil() {
    }

    /**
     * The contact picker, then the mail app. Without the contacts permission it is asked for
     * instead, and the user invites again once it is granted. isRewardInvite: the invitation
     * links to the give-away (UNIVERSAL_DOWNLOAD_URL), else to the app.
     */
    public static void showEmailShareScreen(Context context, final boolean isRewardInvite) {
        // Precondition: the context must be an Activity, or this cast throws ClassCastException.
        final Activity activity = (Activity) context;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Nothing is shown now; the user's answer arrives in the activity's permission-result
            // callback under request code 0.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 0);
            return;
        }
        final ArrayList<Contacts> contacts = new ArrayList<>();
        // The query returns one row per e-mail address, sorted by display name, so a contact with
        // two addresses is listed twice.
        Cursor cursor = activity.getContentResolver().query(Email.CONTENT_URI,
                new String[]{Email.DISPLAY_NAME_PRIMARY, Email.ADDRESS}, null, null, Email.DISPLAY_NAME_PRIMARY + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 0 is the name and 1 is the address.
                contacts.add(new Contacts(cursor.getString(0), cursor.getString(1)));
            }
            cursor.close();
        }
        // Labels keep the order of contacts, so a dialog position maps straight back to its
        // contact.
        String[] labels = new String[contacts.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = contacts.get(i).name + " <" + contacts.get(i).emailId + ">";
        }
        // Starts all false and is the one place the dialog's ticks are recorded; the positive
        // button reads it back.
        final boolean[] checked = new boolean[labels.length];
        new AlertDialog.Builder(activity)
                .setTitle(R.string.label_invite_title)
                .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.label_invite_friends, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing first makes each confirmation replace the previous pick, while
                        // Cancel leaves the last pick in place. With nothing ticked the list ends
                        // empty, and sendInvitation still runs with no recipients.
                        invitees.clear();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                invitees.add(contacts.get(i));
                            }
                        }
                        sendInvitation(activity, isRewardInvite);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void sendInvitation(Activity activity, boolean isRewardInvite) {
        // Recipients come out in the order of the contact list.
        String[] to = new String[invitees.size()];
        for (int i = 0; i < to.length; i++) {
            to[i] = invitees.get(i).emailId;
        }
        String link = isRewardInvite
                ? AppProperties.getProperty(AppPropertiesConstants.UNIVERSAL_DOWNLOAD_URL, activity)
                : AppConfig.appShareLink;
        // The subject is the app's name, and the link is the format argument of the share text
        // that forms the body.
        MailHelper.sendEmail(activity, to, null, null, activity.getString(R.string.app_name),
                activity.getString(R.string.app_share_tw_body_text, link));
    }
}
