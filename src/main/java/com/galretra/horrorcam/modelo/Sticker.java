/*
 * Holds a sticker's name, sticker int and thumbnail image resource, plus a state flag that starts
 * false; StickerList's binding reads only the thumbnail.
 */
package com.galretra.horrorcam.modelo;

public class Sticker {
    int sticker;
    String name;
    int thumb;
    private boolean state;

    public Sticker(String name, int sticker, int thumb) {
        this.name = name;
        this.sticker = sticker;
        this.thumb = thumb;
    }

    public String getName() {
        return name;
    }

    public int getSticker() {
        return sticker;
    }

    public int getThumb() {
        return thumb;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
