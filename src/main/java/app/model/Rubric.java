/*
 * Holds one rubric row: an id, a JSON string of titles, a section color and a sort order, and is
 * Serializable so it can be passed whole. fromCursor reads the four columns by name and hands them
 * to the constructor.
 */
package app.model;

import android.database.Cursor;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Rubric implements Serializable {

    private final static String TAG = Rubric.class.getSimpleName();
    private String uuid;
    private String titles;
    private String sectionColor;
    private int sectionOrder;

    public Rubric(final String uuid, final String titles, final String sectionColor, final int sectionOrder) {

        // On invalid JSON the exception is swallowed and the object still exists, with getters
        // returning null and 0.
        try {
            // Fields are only set when the titles are valid JSON
            new JSONObject(titles);
            this.uuid = uuid;
            this.titles = titles;
            this.sectionColor = sectionColor;
            this.sectionOrder = sectionOrder;
        } catch (JSONException e) {
        }
    }

    public static Rubric fromCursor(final Cursor cursor) {

        // getColumnIndexOrThrow throws IllegalArgumentException for a missing column.
        return new Rubric(cursor.getString(cursor.getColumnIndexOrThrow("uuid")),
                 cursor.getString(cursor.getColumnIndexOrThrow("titles")),
                cursor.getString(cursor.getColumnIndexOrThrow("section_color")),
                cursor.getInt(cursor.getColumnIndexOrThrow("section_order")));
    }

    public String getSectionColor() {
        return sectionColor;
    }

    public String getUuid() {
        return uuid;
    }

    public int getSectionOrder() {
        return sectionOrder;
    }

    public String getTitles() {
        return titles;
    }


}
