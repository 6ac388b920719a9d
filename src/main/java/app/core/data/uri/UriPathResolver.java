/*
 * Reads the _data column that a content provider keeps for a URI, through one query whose
 * projection asks only for that column. The cursor is closed by try-with-resources on every path.
 */
package app.core.data.uri;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Asks a content provider for the file path that it keeps for a URI.
 */
public class UriPathResolver {
    /**
     * The _data column of the first row that uri and the selection give, or null when the provider
     * gives no row or no such column.
     */
    public static String queryPath(Context context, Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex("_data");
                // getColumnIndex gives -1 when the provider's row has no _data column, so that
                // case falls through to null.
                if (column >= 0)
                    return cursor.getString(column);
            }
        }
        return null;
    }
}
