package com.fenletro.app.zxing.crop;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * Luminance view of a crop of a larger row-major grayscale buffer with one byte per pixel. Bytes
 * are copied only when a row or matrix is requested.
 */
public final class CropLuminanceSource extends LuminanceSource {
    private final byte[] data;
    private final int left;
    private final int top;
    private final int dataWidth;
    private final int dataHeight;

    public CropLuminanceSource(byte[] data, int dataWidth, int dataHeight, int left, int top, int width, int height) {
        super(width, height);

        // Only the right and bottom edges are checked; left and top are expected to be
        // non-negative.
        if (left + width > dataWidth || top + height > dataHeight) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }

        this.data = data;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.left = left;
        this.top = top;
    }

    @Override
    public byte[] getMatrix() {
        int width = getWidth();
        int height = getHeight();

        // Returns the shared buffer itself, so callers must not modify it.
        if (width == this.dataWidth && height == this.dataHeight) {
            // If the crop covers the whole data, return it as-is
            return this.data;
        } else {
            // Else, if the image is smaller, crop what we need
            // This crop is done with simple row-by-row array copying
            int area = width * height;
            byte[] cropped = new byte[area];
            byte[] original = this.data;

            // Index of the crop's top-left pixel. For example, dataWidth 640, top 10 and left 20
            // give 10*640+20 = 6420.
            int offset = (this.top * this.dataWidth) + this.left;

            // A full-width crop has contiguous rows, so a single copy is enough.
            if (width == this.dataWidth) {
                System.arraycopy(original, offset, cropped, 0, area);
            } else {
                for (int y = 0; y < height; y++) {
                    System.arraycopy(original, offset, cropped, y * width, width);
                    offset += this.dataWidth;
                }
            }

            return cropped;
        }
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        if (y < 0 || y >= getHeight()) {
            throw new IllegalArgumentException("Requested row is outside the image: " + y);
        }

        int width = getWidth();
        // The caller's array is reused when it is large enough, and bytes past width are left
        // untouched.
        if (row == null || row.length < width) {
            row = new byte[width];
        }

        int offset = ((this.top + y) * this.dataWidth) + this.left;
        System.arraycopy(this.data, offset, row, 0, width);

        return row;
    }

    /**
     * This function creates and returns a 32-bit ARGB image from the
     * grayscale image provided in data.
     * @return Bitmap
     */
    public Bitmap renderBitmap() {
        int pixelIndex;
        int finalPixel;
        int[] tmpData;
        int width, height;
        int scanLinePadding;
        int dataOffset;
        Bitmap.Config config;
        Bitmap monochromeImage;
        int pixel;


        width = this.getWidth();
        height = this.getHeight();

        tmpData = new int[width * height];

        // Bytes skipped between the end of one crop row and the start of the next. For example,
        // dataWidth 640 and width 600 give 40.
        scanLinePadding = this.dataWidth - width;
        pixelIndex = 0;
        dataOffset = (this.top * this.dataWidth) + this.left;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixel = this.data[dataOffset++] & 0xff;
                // Copies the gray value into R, G and B with opaque alpha. For example, 0x80
                // becomes 0xFF808080.
                finalPixel = 0xff000000 | (pixel * 0x00010101);
                tmpData[pixelIndex++] = finalPixel;
            }

            //Increase the dataOffset so we continue reading in the correct position.
            dataOffset += scanLinePadding;
        }

        //Create our Bitmap from the sequence of modified pixels.
        config = Bitmap.Config.ARGB_8888;
        monochromeImage = Bitmap.createBitmap(width, height, config);
        monochromeImage.setPixels(tmpData, 0, width, 0, 0, width, height);

        return monochromeImage;
    }

}
