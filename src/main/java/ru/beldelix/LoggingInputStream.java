/*
 * Wraps an input stream and copies each byte actually read into a log stream, while the caller
 * receives the data unchanged.
 */
package ru.beldelix;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LoggingInputStream extends FilterInputStream {
	private final OutputStream logStream;
	
	public LoggingInputStream(InputStream stream,OutputStream logStream) 
	{
		super(stream);
		this.logStream = logStream;
	}
	
	@Override
	public int read() throws IOException {
		int ch = super.read();
		// End of stream (-1) is not logged, a null log stream turns copying off, and a failed log
		// write is ignored so reading goes on.
		if(logStream!=null && ch!=-1)
			try
			{
				logStream.write(ch);
			}
			catch(Throwable ex)
			{
				
			}
		return ch;
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)throws IOException {
		int readBytes = super.read(buffer, byteOffset, byteCount);
		// Only the bytes really read, from byteOffset on, are copied; a result of 0 or -1 logs
		// nothing.
		if(readBytes>0)
			if(logStream!=null)
				try
				{
					logStream.write(buffer, byteOffset,readBytes);
				}
				catch(Throwable ex)
				{
					
				}
		return readBytes;
	}
	
	@Override
	public void close() throws IOException {
		// Closes only the wrapped stream; the log stream stays open.
		super.close();
	}
}
