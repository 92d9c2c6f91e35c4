/*
 * Callback that FrameList invokes with the position of a clicked frame.
 */
package com.galretra.horrorcam.interfaces;

public interface OnFrameClickListener {
    void onFrameClickPosition(int position);
}
