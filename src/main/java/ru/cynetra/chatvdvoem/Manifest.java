/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package ru.cynetra.chatvdvoem;

public final class Manifest
{
    public static final class permission
    {
        public final static String C2D_MESSAGE = "ru.cynetra.chatvdvoem.gcm.permission.C2D_MESSAGE";
    }
}
