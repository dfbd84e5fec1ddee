// Stand-in for the Parse SDK (a storage and sign-in service) that keeps things in memory.
package com.parse;

/**
 * A failed Parse call. The in-memory stand-in never fails, so nothing here creates one.
 */
public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
