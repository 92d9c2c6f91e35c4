/*
 * Callback that EffectList invokes with the position of a clicked effect.
 */
package com.galretra.horrorcam.interfaces;

public interface OnEffectClickListener {
    void onEffectClickPosition(int position);
}
