/*
 * Declares an empty package-private class with no fields or methods.
 */
package ru.cymevo.svc;

class AA {
}
