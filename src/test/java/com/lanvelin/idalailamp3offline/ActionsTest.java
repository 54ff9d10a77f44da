/*
 * Checks two actions that start other activities, using an activity under Robolectric and
 * recording which intents it starts. One action builds a mail intent from string resources. The
 * other tries a market link, then a web page, and shows a toast when nothing can be opened.
 */
package com.lanvelin.idalailamp3offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ActionsTest extends AppTest {
    /**
     * Each test gets a new activity, since JUnit builds a new instance of the class for every
     * test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private Intent nextActivity() {
        // Takes the oldest intent not yet taken; null when none was started since the last call.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void emailOpensAMessageToTheAuthor() {
        new Email_1595170527_3fe6d73e41().runIntent(activity);

        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address must appear both in the mailto data and in the EXTRA_EMAIL array.
        assertEquals("mailto:" + activity.getString(R.string.Email_1595170527_3fe6d73e41_address), mail.getDataString());
        assertEquals(activity.getString(R.string.Email_1595170527_3fe6d73e41_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(activity.getString(R.string.Email_1595170527_3fe6d73e41_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.Email_1595170527_3fe6d73e41_text), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theStorePageOpensTheMarketLinkElseTheWebPageElseSaysSo() {
        String sublink = activity.getString(R.string.Googleplay_1595170355_015c26e840_sublink);
        new Googleplay_1595170355_015c26e840().runIntent(activity);
        assertEquals("market://" + sublink, nextActivity().getDataString());

        // no app handles market links or, next, web pages
        shadowOf(activity.getApplication()).checkActivities(true);
        new Googleplay_1595170355_015c26e840().runIntent(activity);
        // Neither failed intent counts as started, so only the toast shows the outcome.
        assertNull(nextActivity());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + sublink));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Now only the web intent resolves, so the third run falls back from the failing market
        // link to the web page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        new Googleplay_1595170355_015c26e840().runIntent(activity);
        assertEquals(web.getData(), nextActivity().getData());
    }
}
