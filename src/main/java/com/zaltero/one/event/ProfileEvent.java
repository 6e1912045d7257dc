package com.zaltero.one.event;

/**
 * Posted when the profile changed: 1 the fields were saved, 2 the avatar.
 */
public class ProfileEvent {

    private int type;

    public ProfileEvent(int _type) {

        type = _type;
    }

    public int getType() {

        return type;
    }
}
