/*
 * Event with an integer type and a float amount. The one-argument constructor leaves the amount at
 * 0.
 */
package com.zaltero.one.event;

public class CommonEvent {

    private int type;
    private float amout;

    public CommonEvent(int _type) {

        type = _type;
    }

    public CommonEvent(int _type, float _amout) {

        type = _type;
        amout = _amout;
    }

    public int getType() {

        return type;
    }

    public void setType(int type) {

        this.type = type;
    }

    public float getAmout() {

        return amout;
    }

    public void setAmout(float amout) {

        this.amout = amout;
    }

}
