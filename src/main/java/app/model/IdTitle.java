/*
 * Pairs a fixed integer id with a title that setTitle can replace; being Serializable lets
 * instances be written out whole.
 */
package app.model;

import java.io.Serializable;

@SuppressWarnings("unused")
public class IdTitle implements Serializable {
    private int id;
    private String title;

    public IdTitle(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
