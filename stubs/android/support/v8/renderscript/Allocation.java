package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Stand-in for the RenderScript support library's Allocation: the cells of an ARGB_8888 bitmap,
 * four bytes each in the bitmap's own order, copied in from a bitmap and back out to one.
 */
public class Allocation {
    final int width, height;
    final byte[] cells;

    private Allocation(int width, int height) {
        this.width = width;
        this.height = height;
        cells = new byte[width * height * 4];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(allocation.cells));
        return allocation;
    }

    /** Writes into the bitmap's pixels even when it is immutable, as the library does. */
    public void copyTo(Bitmap bitmap) {
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(cells));
    }
}
