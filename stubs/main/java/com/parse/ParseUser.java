// Stand-in for the Parse SDK (a storage and sign-in service) that keeps things in memory.
package com.parse;

/**
 * A user of the service. The stand-in has one user, who is always signed in.
 */
public class ParseUser {

    private static final ParseUser currentUser = new ParseUser("user");

    private final String username;

    private ParseUser(String username) {
        this.username = username;
    }

    public static ParseUser getCurrentUser() {
        return currentUser;
    }

    public String getUsername() {
        return username;
    }
}
