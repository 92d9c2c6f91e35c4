/*
 * Holds one effect's name, a list of integers, an id, and a thumbnail int that EffectList uses as
 * an image resource. It also holds a selection flag that starts false and changes only through
 * setState.
 */
package com.galretra.horrorcam.modelo;

import java.util.ArrayList;

public class Effect {

    private String name;
    private ArrayList<Integer> effect;
    private int thumb;
    private int id;
    private boolean state;
    public Effect(String name, ArrayList<Integer> effect, int thumb, int id) {
        this.name = name;
        this.effect = effect;
        this.thumb = thumb;
        this.id = id;
    }

    public String getName() {
        return name;
    }


    public ArrayList<Integer> getEffect() {
        return effect;
    }

    public int getThumb() {
        return thumb;
    }

    public int getId() {
        return id;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
