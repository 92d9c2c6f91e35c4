package android.support.v8.renderscript;

/**
 * Stand-in for the RenderScript support library's Element: only U8_4, four bytes a cell, the
 * layout of an ARGB_8888 bitmap, which is the only one the stand-in's allocations hold.
 */
public class Element {
    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
