/*
 * Holds the package's C2D_MESSAGE permission name as a constant string.
 */
package com.sollador.justchat.chatrooms;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.sollador.justchat.permission.C2D_MESSAGE";
    }
}
