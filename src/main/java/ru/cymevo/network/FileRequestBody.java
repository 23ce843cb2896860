/*
 * Builds a multipart/form-data body from text fields and zero or more files, on top of
 * NameValueRequestBody, which holds the parameters and auth data. addHeaders declares the
 * multipart type and enables output only when parameters or files are present. Under the same
 * condition, writeBody writes text parts, then file parts, then the closing boundary. The
 * single-file constructor names its part "uploaded", and the array constructor names parts
 * "uploaded[0]", "uploaded[1]" and so on.
 */
package ru.cymevo.network;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import ru.beldelix.NameValueItem;

public class FileRequestBody extends NameValueRequestBody {

	private final File[] uploadFiles;
	private final boolean singleFile;

	public FileRequestBody( String httpMethod, NameValueItem[] parameters, File uploadFile, String userId, String apiAccessToken ) {
		super(httpMethod, parameters, userId, apiAccessToken);

		singleFile = true;
		if ( uploadFile != null ) {
			uploadFiles = new File[]{uploadFile};
		} else {
			// A null file leaves uploadFiles null, so with no parameters either, neither the
			// headers nor the body are added.
			uploadFiles = null;
		}
	}

	public FileRequestBody( String httpMethod, NameValueItem[] parameters, File[] uploadFiles, String userId, String apiAccessToken ) {
		super(httpMethod, parameters, userId, apiAccessToken);

		singleFile = false;
		this.uploadFiles = uploadFiles;
	}

	@Override
	public void addHeaders(HttpURLConnection urlConnection) throws IOException {
		super.addHeaders(urlConnection);

		urlConnection.setRequestProperty("Accept","*/*");

		// This matches the condition in writeBody, so a multipart Content-Type is declared exactly
		// when a body is written.
		if ( ( parameters != null && parameters.length != 0 ) || ( uploadFiles != null && uploadFiles.length != 0 ) ){
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		}
	}

	@Override
	public void writeBody( HttpURLConnection urlConnection, OutputStream out_put ) throws IOException {

		if ( ( parameters != null && parameters.length != 0 ) || ( uploadFiles != null && uploadFiles.length != 0 ) ) {

			OutputStream stream = out_put;

			try {
				stream = new DataOutputStream( stream );

				if ( parameters != null && parameters.length != 0 ) {
					for ( NameValueItem item : parameters ) {
						// Null values and values that are empty after trimming are skipped, and
						// the trimmed text is what is sent.
						if ( item.value != null ) {
							String value = item.value.trim();

							if ( value.length() != 0 ) {
								stream.write( ( "--" + boundary + "\r\n" ).getBytes( "UTF-8" ) );
								stream.write( ( "Content-Disposition: form-data; name=\"" + item.name + "\"" + "\r\n" ).getBytes( "UTF-8" ) );
								stream.write( ( "Content-Type: text/plain; charset=" + "UTF-8" + "\r\n" ).getBytes( "UTF-8" ) );
								stream.write( ( "\r\n" + value + "\r\n" ).getBytes( "UTF-8" ) );
								stream.flush();
							}
						}
					}
				}

				if ( uploadFiles != null && uploadFiles.length != 0 ) {
					for ( int i = 0; i < uploadFiles.length; ++i ) {
						FileInputStream fis = new FileInputStream( uploadFiles[i] );
						try {
							stream.write( ( "--" + boundary + "\r\n" ).getBytes( "UTF-8" ) );
							if ( true == singleFile ) {
								stream.write( ( "Content-Disposition: form-data; name=\"uploaded\"; filename=\"" + uploadFiles[i].getName() + "\"" + "\r\n" ).getBytes( "UTF-8" ) );
							} else {
								// The index comes from the array position, so a three-file array
								// yields uploaded[0], uploaded[1] and uploaded[2].
								stream.write( ( "Content-Disposition: form-data; name=\"uploaded[" + Integer.toString( i ) + "]" + "\"; filename=\"" + uploadFiles[i].getName() + "\"" + "\r\n" ).getBytes( "UTF-8" ) );
							}
							// The size from available() is used both for this header and for the
							// read buffer below.
							stream.write( ( "Content-Length: " + Integer.toString( fis.available() ) + "\r\n" ).getBytes( "UTF-8" ) );
							// A name with no known type gets no Content-Type line.
							String contentType = URLConnection.guessContentTypeFromName( uploadFiles[i].getName() );
							if ( contentType != null ) {
								stream.write( ( "Content-Type: " + contentType + "\r\n" ).getBytes( "UTF-8" ) );
							}
							stream.write( ( "Content-Transfer-Encoding: binary" + "\r\n" + "\r\n").getBytes( "UTF-8" ) );
							stream.flush();
							byte[] data = new byte[ fis.available() ];
							fis.read( data, 0, data.length );
							stream.write(data, 0, data.length);
							stream.write( ( "\r\n" ).getBytes( "UTF-8" ) );
							stream.flush();
						} finally {
							fis.close();
						}
					}
				}

				// The closing delimiter is the boundary with two trailing dashes.
				stream.write( ( "--" + boundary + "--" + "\r\n" ).getBytes( "UTF-8" ) );
				stream.flush();
				out_put.flush();
			} finally {
				// out_put is closed whenever a body was written, even after a failure, so callers
				// must not write to it afterwards.
				if ( out_put != null ) {
					out_put.close();
				}
			}
		}
	}

	/**
	 * The boundary is the current time in milliseconds written as hexadecimal. It is fixed when
	 * the object is built and shared by addHeaders and writeBody.
	 */
	private String boundary = Long.toHexString( System.currentTimeMillis() );
}
