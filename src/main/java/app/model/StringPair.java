/*
 * Pairs two strings fixed at construction, read through getFirst and getSecond.
 */
package app.model;

public class StringPair {
    String first;
    String second;

    public StringPair(String item, String str) {
        first = item;
        second = str;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }
}
