package ru.cymevo.data;

/**
 * Package-private, so only classes in ru.cymevo.data can use it.
 */
final class WHLimit {
    int low;
    int hi;

    boolean parseError;
}
