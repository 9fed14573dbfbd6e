package com.mivorio.dev640835.app634878;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URISyntaxException;

/**
 * Opens store, browser and other-app links by intent.
 */
public final class IntentUtils {
    /**
     * The store this build is published in: Google Play. Store links are market:// URLs with a
     * web fallback; an Amazon Appstore or old Android Market build would set its flag.
     */
    private static final boolean AMAZON_STORE = false;
    private static final boolean ANDROID_MARKET = false;

    private IntentUtils() {
    }

    public static boolean isAmazonStore() {
        return AMAZON_STORE;
    }

    public static boolean isAndroidMarketAvailable() {
        return ANDROID_MARKET;
    }

    /**
     * The app id of a store sublink ("details?id=com.example" gives "com.example"); "" when it
     * names none.
     */
    public static String extractAppId(String sublink) {
        String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return id != null ? id : "";
    }

    /**
     * The market URL of a store sublink ("details?id=…", "developer?id=…", "search?q=…").
     */
    public static String getMarketUrl(Context context, String sublink) {
        return sublink.length() > 0 ? "market://" + sublink : "";
    }

    /**
     * Opens marketUrl in the store app, or webUrl in a browser when no app handles it.
     */
    public static void openMarketUrl(Context context, String marketUrl, String webUrl) {
        Intent intent = viewIntent(context, marketUrl);
        try {
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                openInBrowser(context, webUrl);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens url in another app (a browser); throws ActivityNotFoundException when none is there.
     */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(viewIntent(context, url));
    }

    private static Intent viewIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Links that go to another app before the WebView sees them: intent: and SMS links.
     */
    public static boolean isInterceptedUrl(String url) {
        return url.startsWith("intent:") || url.startsWith("sms:") || url.startsWith("smsto:");
    }

    /**
     * Starts the app an intercepted link names; false (declined) when it can't be parsed or no
     * app handles it.
     */
    public static boolean handleInterceptedUrl(Activity activity, String url) {
        Intent intent;
        if (url.startsWith("intent:")) {
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return false;
            }
            // A page may only open browsable activities, never a named component.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
        } else {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        }
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
