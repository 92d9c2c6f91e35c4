/*
 * Declares one callback method taking an int position for a sticker.
 */
package com.galretra.horrorcam.interfaces;

public interface OnSingleStickerClickListener {
    void onSingleStickerClickListener(int position);
}
