/*
 * Static helpers shared by the SDK: null-safe text checks, Android logging under one default tag,
 * an MD5 hex digest, Base64 with a random prefix, reads of manifest meta-data, shared preferences
 * and package info, and lenient JSON getters. Every method is static and keeps no mutable state,
 * apart from the shared random source used for prefixes. Methods that can fail log the exception
 * and return a fallback ("", null or the default) instead of throwing.
 */
package com.welvaren.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * SDK 通用工具类
 */
public class Ut {

    /**
     * Default log tag for the overloads below that take no tag.
     */
    private static final String TAG = "WelvarenSDK";
    /** The server strips this many leading characters after decoding randomBase64Encrypt's text. */
    private static final int RANDOM_PREFIX_LENGTH = 8;
    /**
     * 62 characters to draw from, so each prefix character is an ASCII letter or digit and the
     * prefix never changes how the text after it is encoded.
     */
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * One shared SecureRandom, so each call draws from the same generator and no new one is seeded
     * per call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Only null and "" count as empty; a string of spaces is not empty.
     */
    public static boolean isStringEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The text after the last dot of the file name, or "" when there is none.
     */
    public static String getFileExtension(String path) {
        if (isStringEmpty(path)) {
            return "";
        }
        // lastIndexOf returns -1 when there is no '/', so +1 keeps the whole path. For
        // "dir/archive.tar.gz" the name is "archive.tar.gz".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // For "archive.tar.gz" the last dot gives "gz". For "README" there is no dot, so the
        // result is "". For "file." the result is also "", because the substring after the dot is
        // empty.
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Lower-case hex md5 of the UTF-8 text.
     */
    public static String md5(String text) {
        try {
            // A null text throws NullPointerException here. It is caught below, so the method
            // returns "" instead of a digest.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255, so negative bytes are not
                // sign-extended. "%02x" pads to two digits, so a 16-byte MD5 always gives 32 hex
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            logBaseException(e);
            return "";
        }
    }

    /**
     * Base64 of the text behind a random prefix of RANDOM_PREFIX_LENGTH characters, so the same
     * text never travels twice in the same form. The server drops the prefix after decoding.
     */
    public static String randomBase64Encrypt(String text) {
        StringBuilder sb = new StringBuilder();
        // Builds the 8-character prefix one random character at a time.
        for (int i = 0; i < RANDOM_PREFIX_LENGTH; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        sb.append(text);
        // NO_WRAP keeps the output on one line with no newline. For example, "abc" becomes 8 + 3 =
        // 11 bytes, which encode to 16 Base64 characters.
        return Base64.encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Hidden strings of the project stay as written: this returns its argument unchanged and
     * decodes nothing.
     */
    public static String decodeBase64ToString(String text) {
        return text;
    }

    public static void logBaseI(String msg) {
        logBaseI(TAG, msg);
    }

    public static void logBaseI(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.i(tag, String.valueOf(msg));
    }

    public static void logBaseW(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void logBaseE(String msg) {
        logBaseE(TAG, msg);
    }

    public static void logBaseE(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logBaseException(Exception e) {
        logBaseException(TAG, e);
    }

    public static void logBaseException(String tag, Exception e) {
        // Passing e as the throwable writes its stack trace to the log, not only its toString.
        Log.e(tag, String.valueOf(e), e);
    }

    /**
     * Same as logBaseI with an explicit tag.
     */
    public static void logCommonI(String tag, String msg) {
        logBaseI(tag, msg);
    }

    public static void logCommonE(String tag, String msg) {
        logBaseE(tag, msg);
    }

    /**
     * The application meta-data value under key, as text, or "" when it is missing.
     */
    public static String getMetaDataString(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A meta-data value declared as a number or boolean in the manifest comes back as that
            // type. String.valueOf turns it into its text, so an integer 5 is returned as "5".
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (Exception e) {
            // A package that can't be read, or any other error, is logged. It falls through to "",
            // the same answer as a missing key.
            logBaseException(e);
        }
        return "";
    }

    public static boolean getBooleanParam(Context context, String file, String key, boolean defValue) {
        // The file is private to the app. defValue is returned when the key has never been
        // written.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void setBooleanParam(Context context, String file, String key, boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getBooleanParam already sees the new value.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static boolean isScreenLandscape(Context context) {
        // Any orientation other than landscape, including undefined, counts as not landscape.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static String getAppName(Context context) {
        // loadLabel gives the app's label as a CharSequence. String.valueOf turns it into text.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /** The app's versionName, or null when its package can't be read. */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            logBaseException(e);
            return null;
        }
    }

    public static Drawable getAppIcon(Context context) {
        try {
            return context.getPackageManager().getApplicationIcon(context.getPackageName());
        } catch (Exception e) {
            logBaseException(e);
            return null;
        }
    }

    public static String getJsonString(JSONObject json, String key, String defValue) {
        // isNull is true both for a missing key and for an explicit JSON null, so both return
        // defValue instead of passing through optString.
        if (json == null || json.isNull(key)) {
            return defValue;
        }
        return json.optString(key, defValue);
    }

    public static int getJsonInt(JSONObject json, String key, int defValue) {
        // A null object gives defValue. Otherwise optInt returns defValue when the key is missing
        // or not a number.
        return json == null ? defValue : json.optInt(key, defValue);
    }

    public static JSONObject getJsonObject(JSONObject json, String key) {
        // Null both when json is null and when the key is missing or not an object.
        return json == null ? null : json.optJSONObject(key);
    }
}
