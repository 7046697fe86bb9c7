/*
 * Callback with one method, onRated, taking no arguments.
 */
package com.calvetec.shareme.listeners;

public interface OnRatedListener {
    void onRated();
}
