package android.support.v8.renderscript;

/**
 * Stand-in for the RenderScript support library's ScriptIntrinsicBlur: a box blur of the set
 * radius, in plain Java, one pass along the rows and one along the columns, edges clamped.
 */
public class ScriptIntrinsicBlur {
    private float radius;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25)
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int w = input.width, h = input.height, r = Math.round(radius);
        byte[] rows = new byte[input.cells.length];
        pass(input.cells, rows, h, w, w * 4, 4, r);
        pass(rows, output.cells, w, h, 4, w * 4, r);
    }

    /** Each channel of each cell becomes the mean of the 2r+1 cells round it along its line. */
    private static void pass(byte[] src, byte[] dst, int lines, int length, int lineStep, int cellStep, int r) {
        for (int line = 0; line < lines; line++)
            for (int channel = 0; channel < 4; channel++) {
                int base = line * lineStep + channel, sum = 0;
                for (int i = -r; i <= r; i++)
                    sum += at(src, base, cellStep, i, length);
                for (int i = 0; i < length; i++) {
                    dst[base + i * cellStep] = (byte) (sum / (2 * r + 1));
                    sum += at(src, base, cellStep, i + r + 1, length) - at(src, base, cellStep, i - r, length);
                }
            }
    }

    private static int at(byte[] src, int base, int cellStep, int i, int length) {
        return src[base + Math.max(0, Math.min(length - 1, i)) * cellStep] & 0xFF;
    }
}
