/*
 * Callback with a single method that performs an action and takes no arguments or result.
 */
package com.daldedex.mobox;

interface Action {
    void perform();
}
