// Stand-in for the Parse SDK (a storage and sign-in service) that keeps things in memory.
package com.parse;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Links users to Facebook. The stand-in links at once, asking nobody.
 */
public class ParseFacebookUtils {

    private static final Set<ParseUser> linkedUsers = new HashSet<ParseUser>();

    public static boolean isLinked(ParseUser user) {
        return linkedUsers.contains(user);
    }

    public static void link(ParseUser user, Collection<String> permissions, Activity activity,
            final SaveCallback callback) {
        linkedUsers.add(user);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(null);
            }
        });
    }
}
