/*
 * Measures movement speed in screen heights per second. prepare() clears the samples and starts
 * the clock, addCoordinate records positions, and getVelocity divides the net displacement by the
 * screen height and the seconds since prepare. prepare must run first, because it creates the list
 * that addCoordinate appends to.
 */
package com.renlavio.android.mobile.bebar.utils;

import java.util.ArrayList;
import java.util.List;

public class VelocityMeter {

    private List<Float> coordinates;
    private Float velocity;
    private long start;
    private long end;

    private int screenHeight;

    public VelocityMeter(int screenHeight) {

        this.screenHeight = screenHeight;

    }

    public void prepare() {

        if (coordinates == null) {
            coordinates = new ArrayList<>(100);
        }
        else {
            coordinates.clear();
        }
        velocity = 0f;
        start = System.currentTimeMillis();
        end = 0;

    }

    public void addCoordinate(float coord) {

        coordinates.add(coord);
    }

    public float getVelocity() {

        end = System.currentTimeMillis();
        float time = (end - start) / 1000f;
        float distance = 0;

        // The sum telescopes to last minus first. For example, 100 to 700 over 0.5 s with a height
        // of 1200 gives 600 / 1200 / 0.5 = 1.0. A call in the same millisecond as prepare divides
        // by zero time, giving an infinite or NaN float.
        for (int i = 1; i < coordinates.size(); i++) {
            distance += coordinates.get(i) - coordinates.get(i - 1);
        }

        velocity = distance / screenHeight / time;

        return velocity;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
