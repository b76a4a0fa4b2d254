// Stand-in for Blaze3d's NativeImage: an ARGB pixel array.
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width, height;
    private final int[] pixels;

    /**
     * Ignores useCalloc; Blaze3d zeroes its native pixel memory only when it is true.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public void setPixel(int x, int y, int argb) { pixels[index(x, y)] = argb; }


    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        return y * width + x;
    }
}
