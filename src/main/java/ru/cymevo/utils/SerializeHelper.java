/*
 * Converts a Serializable object to a Base64 string through Java object serialization, and back
 * again. Both directions swallow I/O and class errors: failure comes back as an empty string or
 * null.
 */
package ru.cymevo.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializeHelper {
	/**
	 * The object graph is written into an in-memory buffer and Base64-encoded. The result stays ""
	 * if writing fails.
	 */
	public static String serializeObjectToHexString(Serializable object) {
		String result = "";
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try {
			ObjectOutput so = new ObjectOutputStream(bo);
			so.writeObject(object);
			so.flush();
			result = Base64.encodeToString(bo.toByteArray(), Base64.DEFAULT);
		} catch (IOException e) {
		} finally {
			try {
				bo.close();
			} catch (IOException e) {
				result = "";
			}			
		}
		return result;
	}
	
	public static Serializable deserializeObjectFromHexString(String str) {
		// Decoding runs before the try block, so a decode error from Base64 is not caught here.
		ByteArrayInputStream b = new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT));
		ObjectInput si = null;
		Serializable result = null;
		try {
			si = new ObjectInputStream(b);
			result = (Serializable) si.readObject();
		} catch (IOException | ClassNotFoundException e) {
		} finally {
			try {
				if (si != null) {
					si.close();
				}
			} catch (IOException e) {
				result = null;
			}
		}
		
		return result;
	}
}
