/*
 * Wraps one Calendar and orders entries by their dates, earliest first.
 */
package app.model;

import java.io.Serializable;
import java.util.Calendar;

@SuppressWarnings("unused")
public class DateEntry implements Comparable<DateEntry>, Serializable {
    private Calendar date;

    public Calendar getDate() {
        return date;
    }

    @Override
    public int compareTo(final DateEntry o) {
        return date.compareTo(o.getDate());
    }
}
