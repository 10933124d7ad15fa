/*
 * Keeps the current User in a static cache, backed by a JSON copy in the "app_prefs"
 * SharedPreferences file. setUser updates both the cache and the file. getUser answers from the
 * cache and falls back to the stored JSON. clearUser empties both.
 */
package com.belreno.alertstar.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class UserManager {
    private static User curUser = null; // single instance for the app

    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_USER = "cur_user";

    // Save user to SharedPreferences
    public static void setUser(Context context, User user) {
        curUser = user;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();
        // The whole User is stored as one Gson JSON string, and apply() saves it asynchronously.
        String json = gson.toJson(user);
        editor.putString(KEY_USER, json);
        editor.apply();
    }

    // Retrieve user from memory or SharedPreferences
    public static User getUser(Context context) {
        // Once the user is cached, the stored copy is not read again until clearUser resets the
        // cache.
        if (curUser != null) return curUser;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_USER, null);
        // With nothing saved, curUser stays null and null is returned.
        if (json != null) {
            Gson gson = new Gson();
            curUser = gson.fromJson(json, User.class);
        }
        return curUser;
    }

    // Clear saved user
    public static void clearUser(Context context) {
        curUser = null;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_USER).apply();
    }

}
