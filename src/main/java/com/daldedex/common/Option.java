package com.daldedex.common;

/**
 * Options an adapter can hold; NONE stands for no option.
 */
public enum Option {
    NONE
}
