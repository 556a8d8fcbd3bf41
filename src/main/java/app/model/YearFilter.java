/*
 * Represents one year in a filter list with two mutable flags: whether the year is selected and
 * whether a month inside it is selected. Identity rests on the year string alone: equals compares
 * only year, and hashCode parses it as an int, so the flags can change without changing the hash
 * of an object held in a hash set.
 */
package app.model;

import java.util.Objects;

public final class YearFilter {
    private final String year;
    private boolean isSelected;
    private boolean isMonthSelected;

    public YearFilter(String year, boolean selected, boolean monthSelected) {
        this.year = year;
        this.isSelected = selected;
        this.isMonthSelected = monthSelected;
    }

    public final String getYear() {
        return this.year;
    }

    public final boolean isMonthSelected() {
        return this.isMonthSelected;
    }

    public final boolean isSelected() {
        return this.isSelected;
    }

    public final void setMonthSelected(boolean monthSelected) {
        this.isMonthSelected = monthSelected;
    }

    public final void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && obj.getClass() == YearFilter.class) {
            // Flags are ignored, so YearFilter("2020", true, false) equals YearFilter("2020",
            // false, true).
            return Objects.equals(((YearFilter) obj).year, this.year);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The year must be a decimal int string: "2019" hashes to 2019, while a non-numeric or
        // null year throws NumberFormatException.
        return Integer.parseInt(this.year);
    }

    @Override
    public String toString() {
        StringBuilder sb2 = new StringBuilder();
        sb2.append("YearFilter(year=");
        sb2.append(this.year);
        sb2.append(", isSelected=");
        sb2.append(this.isSelected);
        sb2.append(", isMonthSelected=");
        sb2.append(this.isMonthSelected);
        sb2.append(")");
        return sb2.toString();
    }

}
