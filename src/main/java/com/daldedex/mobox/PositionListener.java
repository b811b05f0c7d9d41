/*
 * Callback with one method that receives a new integer position.
 */
package com.daldedex.mobox;

public interface PositionListener {


    void onPositionChanged(int position);
}
