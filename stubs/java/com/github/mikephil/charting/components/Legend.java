/*
 * Stand-in for MPAndroidChart 2.x's Legend: the stand-in chart draws no legend; this only keeps
 * the enabled switch.
 */
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
