/*
 * Sends each write both to a target output stream and to an in-memory ByteArrayOutputStream, so
 * the bytes sent can be read back later. Flush and close go to both streams, the target first.
 */
package ru.beldelix;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LoggingOutputStream extends OutputStream {
	
	private OutputStream outputStream;
	private ByteArrayOutputStream copyStream;
	
	/**
	 * Neither argument is checked for null, so both must be non-null.
	 */
	public LoggingOutputStream(OutputStream outputStream,ByteArrayOutputStream copyStream)
	{
		this.outputStream = outputStream;
		this.copyStream = copyStream;
	}
	
	
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int oneByte) throws IOException {
		// The target is written first; if it throws, the copy is not updated, so the copy holds
		// only bytes the target accepted.
		outputStream.write(oneByte);
		copyStream.write(oneByte);

	}
	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public void write(@NonNull byte[] buffer, int offset, int count)
			throws IOException {
		outputStream.write(buffer, offset, count);
		copyStream.write(buffer, offset, count);
	}
	/* (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	@Override
	public void flush() throws IOException {
		outputStream.flush();
		copyStream.flush();
	}
	/* (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	@Override
	public void close() throws IOException {
		// If closing the target throws, copyStream is not closed; closing a ByteArrayOutputStream
		// has no effect, so its contents can still be read.
		outputStream.close();
		copyStream.close();
	}
}
