package ru.cymevo.data;

/**
 * Holds the '|' character used as a list delimiter.
 */
public class Common {
	public static final char LIST_DELIMITER = '|';
}
