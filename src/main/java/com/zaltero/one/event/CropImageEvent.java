package com.zaltero.one.event;

/**
 * Posted by CropImageActivity once the crop is saved; the type is the CropImageEventType it was
 * started with.
 */
public class CropImageEvent {

    private int type;

    public CropImageEvent(int _type) {

        type = _type;
    }

    public int getType() {

        return type;
    }
}
