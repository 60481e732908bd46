/*
 * Argument checks throwing IllegalArgumentException when a condition is false or a reference is
 * null.
 */
package com.pelromex.receipts;

public class Preconditions {
    public static void checkArgument(boolean arg) {
        if(!arg)
            throw new IllegalArgumentException();
    }

    public static void checkNotNull(Object arg) {
        if(arg == null)
            throw new IllegalArgumentException();
    }
}
