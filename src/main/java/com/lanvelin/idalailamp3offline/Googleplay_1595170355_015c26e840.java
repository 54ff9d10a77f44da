package com.lanvelin.idalailamp3offline;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1595170355_015c26e840 {

    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();

        String sublink = resources.getString(R.string.Googleplay_1595170355_015c26e840_sublink);

        if (IntentHelper.isAmazonBuild()) {
            String packageName = IntentHelper.getAmazonAppPath(sublink);
            // An empty package name means no Amazon path was derived, so a toast is shown instead
            // of opening anything.
            if (packageName.length() > 0) {
                IntentHelper.openUri(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentHelper.isAlternateMarketBuild()) {
            String alternateMarketUrl = IntentHelper.getAlternateMarketUrl(context, sublink);
            // A null or empty alternate URL opens nothing and shows no message.
            if (alternateMarketUrl != null && !alternateMarketUrl.equals(""))
                IntentHelper.openUri(context, alternateMarketUrl, alternateMarketUrl);
        } else {
            String marketUrl = "market://" + sublink;

            String webUrl;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                webUrl = "http://play.google.com/store/apps/";
            } else if (sublink.startsWith("dev?")) {
                webUrl = "https://play.google.com/store/apps/";
            } else {
                webUrl = "http://play.google.com/store/";
            }
            webUrl += sublink;

            IntentHelper.openUri(context, marketUrl, webUrl);
        }
    }

}
