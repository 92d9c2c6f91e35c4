package android.support.v8.renderscript;

import android.content.Context;

/**
 * Stand-in for the RenderScript support library's context (android.support.v8.renderscript),
 * which ships with the SDK's build tools, not from a registry, and has no runtime under
 * Robolectric. The stand-in's scripts run in plain Java, so the context holds nothing.
 */
public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
