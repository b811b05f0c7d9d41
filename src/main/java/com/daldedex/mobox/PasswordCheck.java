package com.daldedex.mobox;

/**
 * Decides whether a typed password is accepted. Returning true closes the password dialog.
 */
interface PasswordCheck {
    boolean accept(String password);
}
