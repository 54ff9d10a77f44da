package com.lanvelin.idalailamp3offline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class IntentHelper {
    /**
     * The store this build is made for: "google", "amazon" or "alternate".
     */
    private static final String STORE = "google";

    public static boolean isAmazonBuild() {
        return STORE.equals("amazon");
    }

    public static boolean isAlternateMarketBuild() {
        return STORE.equals("alternate");
    }

    /**
     * Opens the mail app on a message to the address with the subject and text.
     */
    public static void sendEmail(Context context, String address, String subject, String text) {
        // SENDTO with a mailto URI lets only apps that handle mailto answer.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Throws ActivityNotFoundException when no app answers; unlike openUri, nothing is caught
        // here.
        context.startActivity(intent);
    }

    /**
     * Views the URI, else the fallback URI when no app handles it, else shows that the store page
     * can't be opened.
     */
    public static void openUri(Context context, String uri, String fallbackUri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri)));
            } catch (ActivityNotFoundException e2) {
                // Shown only when neither URI opens.
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The package id of a "details?id=" sublink; "" for any other sublink.
     */
    public static String getAmazonAppPath(String sublink) {
        // E.g. "details?id=com.example.app&x=1" gives "com.example.app"; "details?x=1" gives "".
        String id = sublink.startsWith("details?") ? Uri.parse(sublink).getQueryParameter("id") : null;
        return id != null ? id : "";
    }

    /**
     * The alternate store's page for the sublink's package; "" where the build has no alternate
     * store address.
     */
    public static String getAlternateMarketUrl(Context context, String sublink) {
        String address = context.getString(R.string.alternate_market_url);
        String packageName = getAmazonAppPath(sublink);
        // The id is appended directly, so the address must end where the id goes.
        return address.isEmpty() || packageName.isEmpty() ? "" : address + packageName;
    }
}
