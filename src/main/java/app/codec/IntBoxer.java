package app.codec;

/**
 * box relies on autoboxing, which goes through Integer.valueOf.
 */
public class IntBoxer {

    /**
     * Boxes an int primitive.
     *
     * @param v the value to box
     * @return the boxed value
     */
    public static Integer box(int v) {
        return v;
    }

}
