/*
 * Holds a frame's name, frame int and thumbnail image resource, plus a selection flag that starts
 * false; FrameList shows a frame's overlay only while that flag is true.
 */
package com.galretra.horrorcam.modelo;

public class Frame {
    int frame;
    String name;
    int thumb;
    private boolean state;

    public Frame(String name, int frame, int thumb) {
        this.name = name;
        this.frame = frame;
        this.thumb = thumb;
    }

    public String getName() {
        return name;
    }

    public int getFrame() {
        return frame;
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
