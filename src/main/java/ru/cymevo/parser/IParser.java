package ru.cymevo.parser;

/**
 * Common parser contract: parse takes untyped data and returns an untyped result.
 */
public interface IParser {

	/**
	 * Return true if parser itself may close streams
	 */
	public boolean selfClose();

	public boolean supportStream();

	public Object parse(Object data);
}
