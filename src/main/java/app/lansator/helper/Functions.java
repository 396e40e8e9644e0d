/*
 * Static helpers over this app's package info, the LANSATOR_INFO preferences and the local city
 * table. getServerUrl and getCidadeExtra both resolve the favourite city through getCidade, which
 * reads cityfavorite and loads that row; with no favourite, both return null. The version helpers
 * return "" when the package lookup fails.
 */
package app.lansator.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.lansator.sqlite.City;
import app.lansator.sqlite.DatabaseHelper;

import com.google.gson.JsonElement;

import java.io.InputStream;
import java.net.URL;

public class Functions {

    /**
     * Flags 0 asks for the basic package fields only, which include the version name and code.
     */
    private static PackageInfo packageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getVersionName(Context context) {
        try {
            return packageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The version code, as sent to the server. */
    public static String getVersion(Context context) {
        try {
            return String.valueOf(packageInfo(context).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The favourite city's id ("cityfavorite"), or "" when none was chosen. */
    public static String getCidadeId(Context context) {
        return context.getSharedPreferences("LANSATOR_INFO", Context.MODE_PRIVATE).getString("cityfavorite", "");
    }

    private static City getCidade(Context context) {
        String id = getCidadeId(context);
        if (id.equals(""))
            return null;
        // try-with-resources closes the helper once the row is read. A cityfavorite that is not
        // numeric throws NumberFormatException here.
        try (DatabaseHelper db = new DatabaseHelper(context)) {
            return db.getCity(Integer.parseInt(id));
        }
    }

    /** The favourite city's own server address. */
    public static String getServerUrl(Context context) {
        City city = getCidade(context);
        return city == null ? null : city.url;
    }

    /** One of the favourite city's extras, or null. */
    public static String getCidadeExtra(Context context, String key) {
        City city = getCidade(context);
        // A missing key and a JSON null both give null. For example, with extras {"a":"x"}, key
        // "a" gives "x" and key "b" gives null. An object or array value makes getAsString throw.
        if (city == null || city.extras == null)
            return null;
        JsonElement value = city.extras.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * Downloads on the calling thread. Any exception, including a malformed URL, is logged and
     * gives null, and decodeStream also gives null for data it cannot decode.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try (InputStream in = new URL(src).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("getBitmapFromURL", String.valueOf(e.getMessage()));
            return null;
        }
    }
}
