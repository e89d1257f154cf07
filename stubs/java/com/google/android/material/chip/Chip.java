// Small stand-in for material's Chip: a checkable button holding the listener SettingsSwitchListener forwards to.
package com.google.android.material.chip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class Chip extends CompoundButton {

    /** The chip user's own checked-change listener. */
    public CompoundButton.OnCheckedChangeListener k;

    public Chip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
