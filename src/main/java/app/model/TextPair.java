/*
 * Stores two strings given at construction and exposes the first through getFirst.
 */
package app.model;

/**
 * Holds a pair of strings.
 */

public class TextPair {
    private String second;
    private String first;

    public TextPair(String first, String second) {
        this.second = second;
        this.first = first;
    }

    public String getFirst() {
        return first;
    }

}
