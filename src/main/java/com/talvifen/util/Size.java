/*
 * Mutable pair of integer width and height with public fields.
 */
package com.talvifen.util;

public class Size {

    public int width = 0;

    public int height = 0;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
