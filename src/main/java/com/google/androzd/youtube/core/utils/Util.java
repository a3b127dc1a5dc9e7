/*
 * Reads device facts from system services: whether the active network is connected or fast, a
 * country code from the SIM, the network or the default locale, and this package's version code.
 * Every method is static and needs only a Context.
 */
package com.google.androzd.youtube.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Network, locale and package facts about the device.
 */
public final class Util {
    private Util() {
    }

    /**
     * Wi-Fi, Ethernet or a fast mobile network (3.5G and later) counts as fast.
     */
    public static boolean isFastNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // No active network, or one not yet connected, counts as neither available nor fast.
        if (info == null || !info.isConnected()) {
            return false;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return true;
            // Mobile counts as fast only for the listed subtypes; every other subtype falls to the
            // inner default.
            case ConnectivityManager.TYPE_MOBILE:
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager yields null, which both callers treat as offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * The SIM's or the network's country, else the locale's, in upper case.
     */
    public static String getSystemCountryCode(Context context) {
        TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getSimCountryIso();
        // The network is asked only when the SIM gave nothing, and the locale only when both are
        // empty, so "" from the SIM and "gb" from the network gives "GB".
        if (TextUtils.isEmpty(country) && tm != null) {
            country = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the upper-casing independent of the device's language; an empty locale
        // country comes back as "".
        return country.toUpperCase(Locale.US);
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name gives 0 instead of an exception.
            return 0;
        }
    }
}
