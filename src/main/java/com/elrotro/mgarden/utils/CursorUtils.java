/*
 * Closes a cursor only when it is non-null and still open, so repeated calls are harmless.
 */
package com.elrotro.mgarden.utils;

import android.database.Cursor;

public class CursorUtils {
    public static void close(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
