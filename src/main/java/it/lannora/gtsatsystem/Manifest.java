/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package it.lannora.gtsatsystem;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.lannora.gtsatsystem.permission.C2D_MESSAGE";
    }
}
