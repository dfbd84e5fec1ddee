// Stand-in for the Parse SDK (a storage and sign-in service) that keeps things in memory.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * A record of a class. saveInBackground stores it in memory and gives it a new object id.
 */
public class ParseObject {

    private static final Map<String, ParseObject> storedObjects = new HashMap<String, ParseObject>();
    private static int lastObjectId = 0;

    private final String className;
    private final Map<String, Object> values = new HashMap<String, Object>();
    private ParseACL acl;
    private String objectId;

    public ParseObject(String className) {
        this.className = className;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void setACL(ParseACL acl) {
        this.acl = acl;
    }

    /**
     * Null until the object is saved.
     */
    public String getObjectId() {
        return objectId;
    }

    public void saveInBackground(final SaveCallback callback) {
        if (objectId == null) {
            lastObjectId++;
            objectId = String.valueOf(lastObjectId);
        }
        storedObjects.put(objectId, this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(null);
            }
        });
    }
}
