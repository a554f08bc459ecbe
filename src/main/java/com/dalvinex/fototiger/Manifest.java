/*
 * Holds the app's custom read-files permission name as a string constant.
 */
package com.dalvinex.fototiger;

public final class Manifest {
    public static final class permission {
        public static final String READ_FILES="com.dalvinex.fototiger.READ_FILES";
    }
}
