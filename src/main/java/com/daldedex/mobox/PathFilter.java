package com.daldedex.mobox;

/**
 * Decides whether a path name is accepted. Returning true keeps it.
 */
interface PathFilter {
    boolean accept(String pathName);
}
