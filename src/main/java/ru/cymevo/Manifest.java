package ru.cymevo;

/**
 * Holds a custom permission name as a string constant.
 */
public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="ru.moygorod.goryachiykluch.permission.C2D_MESSAGE";
    }
}
