// Stand-in for the Parse SDK (a storage and sign-in service) that keeps things in memory.
package com.parse;

import java.util.HashSet;
import java.util.Set;

/**
 * Who may read and write an object. The owner given to the constructor may write it.
 */
public class ParseACL {

    private final Set<ParseUser> writers = new HashSet<ParseUser>();
    private boolean publicReadAccess;

    public ParseACL(ParseUser owner) {
        writers.add(owner);
    }

    public void setWriteAccess(ParseUser user, boolean allowed) {
        if (allowed) {
            writers.add(user);
        } else {
            writers.remove(user);
        }
    }

    public void setPublicReadAccess(boolean allowed) {
        publicReadAccess = allowed;
    }
}
