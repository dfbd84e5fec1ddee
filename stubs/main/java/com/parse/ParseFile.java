// Stand-in for the Parse SDK (a storage and sign-in service) that keeps things in memory.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * A named file. saveInBackground stores its bytes in memory under a new unique name (the service
 * prefixes the given name, so two files may share a name).
 */
public class ParseFile {

    private static final Map<String, byte[]> storedFiles = new HashMap<String, byte[]>();
    private static int lastFileNumber = 0;

    private String name;
    private final byte[] data;

    public ParseFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public void saveInBackground(final SaveCallback callback) {
        lastFileNumber++;
        name = lastFileNumber + "-" + name;
        storedFiles.put(name, data);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(null);
            }
        });
    }
}
