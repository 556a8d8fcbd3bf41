/*
 * Pairs an int code with any value. TYPE_OTHER has no initializer, so it is 0, next to
 * TYPE_DEFAULT's 1.
 */
package app.model;

@SuppressWarnings("unused")
public class TaggedValue {
    public static int TYPE_DEFAULT = 1;
    public static int TYPE_OTHER;
    private Object value;
    private int code;

    public TaggedValue(int code, Object value) {
        this.code = code;
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }

    public int getCode() {
        return code;
    }
}
