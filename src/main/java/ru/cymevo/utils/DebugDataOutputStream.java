/*
 * Output stream that copies every byte passed to the single-byte and array write methods to an
 * optional debug stream before writing it to the real one; flush flushes both streams.
 */
package ru.cymevo.utils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DebugDataOutputStream extends DataOutputStream{

    private OutputStream m_debugStream;

    public DebugDataOutputStream(OutputStream out, OutputStream debug) {
        super(out);
        m_debugStream = debug;
    }

    @Override
    public synchronized void write(int oneByte) throws IOException{
        // The debug copy is written first, so an IOException from it stops the real write. A null
        // debug stream makes this behave as a plain DataOutputStream.
        if(m_debugStream != null){
            m_debugStream.write(oneByte);
        }
        super.write(oneByte);
    }

    @Override
    public synchronized void write(byte[] buffer,
                                   int offset,
                                   int count) throws IOException{
        if(m_debugStream != null){
            m_debugStream.write(buffer, offset, count);
        }
        super.write(buffer, offset, count);
    }

    @Override
    public void flush() throws IOException{
        if(m_debugStream != null){
            m_debugStream.flush();
        }
        super.flush();
    }
}
