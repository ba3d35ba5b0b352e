/*
 * Callbacks for the Bluetooth adapter turning off or turning on.
 */
package com.jalnera.widget;

public interface OnBTAdapterStateChangeListener {
    public void onBTAdapterStateOff();
    public void onBTAdapterStateOn();
}
