// Stand-in for the Parse SDK (a storage and sign-in service) that keeps things in memory.
package com.parse;

/**
 * Told on the main thread when a save or link has finished: null on success.
 */
public abstract class SaveCallback {

    public abstract void done(ParseException e);
}
