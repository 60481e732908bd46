package com.pelromex.receipts;

/** The width and height of an image, in pixels. */
public class Dimension2D {
    public final int width;
    public final int height;

    public Dimension2D(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
