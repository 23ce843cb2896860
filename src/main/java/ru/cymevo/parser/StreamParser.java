/*
 * Copies a response body into the OutputStream given at construction and returns what
 * IoUtils.copyStream reports, or Boolean.FALSE when anything is thrown.
 */
package ru.cymevo.parser;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamParser implements IParser
{
    private final OutputStream os;

    public StreamParser(final OutputStream outStream)
    {
        os = outStream;
    }

    @Override
    public boolean selfClose()
    {
        return false;
    }

    @Override
    public boolean supportStream()
    {
        return true;
    }

    @Override
    public Object parse(Object streamToRead)
    {
        try
        {
            // The argument must be an InputStream; anything else throws ClassCastException, which
            // the catch turns into Boolean.FALSE.
            return IoUtils.copyStream((InputStream)streamToRead, os, null);
        }
        catch (Throwable th)
        {
            return Boolean.FALSE;
        }
    }
}
