package com.selvovan.liveweatherradar.forecast.accurate.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class AppStoreHelper {

    public static void saveMoreAppsInfo(Context context, String moreAppsInfo){
        SharedPreference.setString(context, "MORE_APPS_INFO", moreAppsInfo);
    }

    public static void openAppPage(Context context) {
        Intent goToMarketApp = new Intent(Intent.ACTION_VIEW);
        goToMarketApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String packageName = "com.selvovan.liveweatherradar";
        try {
            goToMarketApp.setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(goToMarketApp);
        } catch (ActivityNotFoundException anfe) {
            try {
                goToMarketApp.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                context.startActivity(goToMarketApp);
            } catch (Exception e) {
                // No store app or browser available
            }
        }
    }

    public static void openMoreApps(Context context) {
        // An empty or never-saved preference falls back to the built-in developer listing path.
        String url = SharedPreference.getString(context, "MORE_APPS_INFO", "");
        if(url.isEmpty()) {
            url = "developer?id=Example+Dev+Studio";
        }
        Intent goToMarketApp = new Intent(Intent.ACTION_VIEW);
        goToMarketApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // The same path serves both schemes, so the stored value must not include a scheme or
            // host.
            goToMarketApp.setData(Uri.parse("market://" + url));
            context.startActivity(goToMarketApp);
        } catch (ActivityNotFoundException anfe) {
            try {
                goToMarketApp.setData(Uri.parse("https://play.google.com/store/apps/" + url));
                context.startActivity(goToMarketApp);
            } catch (Exception e) {
                // No store app or browser available
            }
        }
    }

    /**
     * Same two-step launch as openAppPage, but aimed at the separate ".pro" package.
     */
    public static void openProVersion(Context context) {
        Intent goToMarketApp = new Intent(Intent.ACTION_VIEW);
        goToMarketApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String packageName = "com.selvovan.liveweatherradar.pro";
        try {
            goToMarketApp.setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(goToMarketApp);
        } catch (ActivityNotFoundException anfe) {
            try {
                goToMarketApp.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                context.startActivity(goToMarketApp);
            } catch (Exception e) {
                // No store app or browser available
            }
        }
    }

    /**
     * Does nothing for a null context, and shows nothing when no installed app matched any of the
     * names.
     */
    public static void shareApp(Context context) {

        if (context == null){
            return;
        }

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        String[] packageNames = {"facebook",
                                    "twitter",
                                    "plus",
                                    "line",
                                    "zalo",
                                    "gmail"
        };

        // loop all packages names and add to intent
        for (String s : packageNames) {
            Intent shareIntent = createShareIntent(context, s);

            if (shareIntent != null) {
                targetedShareIntents.add(shareIntent);
            }
        }

        if (!targetedShareIntents.isEmpty()) {
            try {

                // The first matched intent becomes the chooser's main target. remove(0) takes it
                // out of the list so it is not offered twice among the extra initial intents.
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share app");
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                context.startActivity(chooserIntent);

            } catch (Exception e) {
                // Sharing is best effort
            }
        }
    }

    /**
     * Returns an ACTION_SEND aimed at the first installed handler whose package or activity name,
     * in lowercase, contains the given fragment, or null when none matches. For example, "plus"
     * matches any handler whose name contains "plus".
     */
    private static Intent createShareIntent(Context context, String packageName) {

        boolean found = false;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // The gmail case asks for handlers of any MIME type, while every other name is looked up
        // among text/plain handlers.
        if (packageName.equals("gmail"))
            shareIntent.setType("*/*");
        else
            shareIntent.setType("text/plain");

        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(
                shareIntent, 0);

        if (resInfo.isEmpty())
            return null;

        for (ResolveInfo info : resInfo) {
            if (info.activityInfo.packageName.toLowerCase().contains(
                    packageName)
                    || info.activityInfo.name.toLowerCase().contains(
                    packageName)) {
                // Subject, text and target package are only set once a match is found, so the
                // returned intent always opens that one app with the store link.
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Android Weather app");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.selvovan.liveweatherradar");
                shareIntent.setPackage(info.activityInfo.packageName);
                found = true;
                break;
            }
        }

        if (!found)
            return null;

        return shareIntent;
    }

}
