/*
 * Callback that StickerList invokes with the position of a clicked sticker.
 */
package com.galretra.horrorcam.interfaces;

public interface OnStickerClickListener {
    void onStickerClickPosition(int position);
}
