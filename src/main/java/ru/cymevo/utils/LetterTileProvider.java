/*
 * Declares a class that has no fields or methods.
 */
package ru.cymevo.utils;

public class LetterTileProvider
{
}
