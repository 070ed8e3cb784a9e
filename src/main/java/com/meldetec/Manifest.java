/*
 * Exposes the app's custom permission name as a string constant.
 */
package com.meldetec;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.meldetec.permission.C2D_MESSAGE";
    }
}
