/*
 * Static helpers for store links. They look up the installing package through the package manager
 * and classify it as the AMAZON_INSTALLER store, another store, or none. They also build store
 * paths and open links. openLink tries the main link, then the fallback, and shows a toast only
 * when both fail.
 */
package com.velrovan.nikitalagurohani;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links: which store installed the app, and opening a store page.
 */
public class MarketUtils {

    private static final String AMAZON_INSTALLER = "com.amazon.venezia";

    private static final String APP_PAGE_PREFIX = "details?id=";

    private static String getInstaller() {
        Context context = AndromoApplication.getAppContext();
        // Null when no store installed the app, for example when it was installed with adb.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    /** True when the Amazon store installed the app. */
    public static boolean isAmazon() {
        return AMAZON_INSTALLER.equals(getInstaller());
    }

    /** True when a store other than Google's or Amazon's installed the app. */
    public static boolean isAlternateMarket() {
        String installer = getInstaller();
        // A null installer counts as no alternate store; packages under "com.android." and
        // "com.google." count as the stock store.
        return installer != null && !installer.equals(AMAZON_INSTALLER)
                && !installer.startsWith("com.android.") && !installer.startsWith("com.google.");
    }

    /** The Amazon path of a store page "details?id=PACKAGE", or "" for any other page. */
    public static String toAmazonPath(String sublink) {
        // "details?id=com.example.app" gives "android?p=com.example.app"; any other page maps to
        // an empty string.
        if (sublink.startsWith(APP_PAGE_PREFIX)) {
            return "android?p=" + sublink.substring(APP_PAGE_PREFIX.length());
        }
        return "";
    }

    /** The market:// link, which other stores' apps also answer. */
    public static String getAlternateMarketLink(Context context, String sublink) {
        return "market://" + sublink;
    }

    /** Opens the link, or the fallback when no app answers it; a toast tells when neither opens. */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
