/*
 * Holds a month's label, its number and a mutable selected flag, with equality and hashing over
 * all three fields.
 */
package app.model;

public final class MonthFilter {
  private final String month;
  private final int monthNumeric;
  private boolean isSelected;

  /** Creates an unselected filter. */
  public MonthFilter(final String month, final int monthNumeric) {
    this(month, monthNumeric, false);
  }

  public MonthFilter(final String month, final int monthNumeric, final boolean isSelected) {
    this.month = month;
    this.monthNumeric = monthNumeric;
    this.isSelected = isSelected;
  }

  public final String getMonth() {
    return this.month;
  }

  public final int getMonthNumeric() {
    return this.monthNumeric;
  }

  public final boolean isSelected() {
    return this.isSelected;
  }

  public final void setSelected(final boolean selected) {
    this.isSelected = selected;
  }

  /**
   * Selection counts in equality, so the same month selected and unselected compare unequal. A
   * null month throws NullPointerException here and in hashCode.
   */
  @Override public boolean equals(final Object other) {
    if (this == other) return true;
    if (!(other instanceof MonthFilter)) return false;
    final MonthFilter otherMonth = (MonthFilter) other;
    if (!month.equals(otherMonth.month)) {
      return false;
    }

    if (monthNumeric != otherMonth.monthNumeric) {
      return false;
    }

    return (isSelected == otherMonth.isSelected);
  }

  /**
   * Combines the fields in the order equals checks them, with multiplier 31, so calling
   * setSelected changes the result; a filter used as a hash key should not be toggled in place.
   * For "Jan" (hash 74231), 1, selected: (74231 * 31 + 1) * 31 + 1 = 71336023.
   */
  @Override public int hashCode() {
    int hash = month.hashCode();
    hash = 31 * hash + monthNumeric;
    hash = 31 * hash + (isSelected ? 1 : 0);
    return hash;
  }

  @Override public String toString() {
    return "MonthFilter(month=" + month + ", monthNumeric=" + monthNumeric
        + ", isSelected=" + isSelected + ")";
  }

}
