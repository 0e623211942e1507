/*
 * Converts objects to and from Java serialization bytes, Base64 text and gzip-compressed streams.
 * The Base64 methods wrap the plain byte-array pair. The gzip writer produces the form the gzip
 * readers accept. The sized reader consumes one fixed-length block from a shared stream, so
 * several blocks can be read back to back.
 */
package com.mitavio.lang;

import com.mitavio.codec.Base64;
import com.mitavio.httprpc2.SubInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ObjectUtil {

	/**
	 * Serializes o with standard Java serialization into a fresh in-memory buffer and returns the
	 * buffer's bytes.
	 */
	public static byte[] object2ByteArray(Serializable o) throws IOException {
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			return baos.toByteArray();
		} finally {
			// Closing oos also closes the underlying byte stream. The null check covers the
			// ObjectOutputStream constructor failing while it writes the stream header.
			if (oos != null)
				oos.close();
		}
	}

	/**
	 * type only binds T and is never checked. A stored object of another class fails with
	 * ClassCastException where the caller assigns the result, not inside this method.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T byteArray2Object(byte[] array, Class<T> type) throws IOException,
			ClassNotFoundException {
		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;
		try {
			bais = new ByteArrayInputStream(array);
			ois = new ObjectInputStream(bais);
			return (T) ois.readObject();
		} finally {
			if (ois != null)
				ois.close();
		}
	}

	/**
	 * Base64 text of the same bytes that object2ByteArray yields; base64String2Object reverses it.
	 */
	public static String object2Base64String(Serializable obj) throws IOException {
		byte[] array = object2ByteArray(obj);
		return Base64.encodeToString(array, false);
	}

	/**
	 * A string that is not valid Base64 for a serialized object fails in the decode or in
	 * byteArray2Object with IOException.
	 */
	public static <T extends Serializable> T base64String2Object(String str, Class<T> type) throws IOException,
			ClassNotFoundException {
		byte[] array = Base64.decode(str);
		return byteArray2Object(array, type);
	}

	/**
	 * Same read with no class filter.
	 */
	public static Object inputStreamWithGZIP2Object(InputStream is) {
		return inputStreamWithGZIP2Object(is, null);
	}

	/**
	 * @param filter the classes the stream may hold; null allows any
	 */
	public static Object inputStreamWithGZIP2Object(InputStream is, ObjectInputFilter filter) {
		// Expects gzip-compressed serialization data, such as object2ByteArrayWithGZIP returns;
		// the gzip header is read when GZIPInputStream is constructed.
		try {
			GZIPInputStream gis = new GZIPInputStream(is);
			ObjectInputStream ois = new ObjectInputStream(gis);
			// The filter has to be installed before readObject, because ObjectInputStream rejects
			// a filter change once reading has begun.
			if (filter != null)
				ois.setObjectInputFilter(filter);
			// Reads exactly one object. No stream is closed, so is stays open and owned by the
			// caller.
			return ois.readObject();
		} catch (Exception ex) {
			// Any failure, including a filter rejection or a bad gzip header, is printed and
			// turned into null, which callers cannot tell apart from a serialized null.
			ex.printStackTrace();
			return null;
		}
	}

	public static Object inputStreamWithGZIP2Object(InputStream is, int size) {
		return inputStreamWithGZIP2Object(is, size, null);
	}

	/**
	 * Reads the object from the next size bytes, and all of them, so what follows starts clean.
	 * 
	 * @param filter the classes the stream may hold; null allows any
	 */
	public static Object inputStreamWithGZIP2Object(InputStream is, int size, ObjectInputFilter filter) {
		try {
			// Limits reading to size bytes of is, so the gzip and object readers cannot run past
			// this block.
			SubInputStream sis = new SubInputStream(is, size);
			GZIPInputStream gis = new GZIPInputStream(sis);
			ObjectInputStream ois = new ObjectInputStream(gis);
			if (filter != null)
				ois.setObjectInputFilter(filter);
			Object result = ois.readObject();
			// Runs only after a successful read; if an exception is thrown first, the rest of the
			// block stays unread in is.
			sis.readAllBytes();
			return result;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds object serialization data inside gzip compression in memory; the gzip readers above
	 * accept this form.
	 */
	public static byte[] object2ByteArrayWithGZIP(Object o) throws IOException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gos = new GZIPOutputStream(baos, true);
				ObjectOutputStream oos = new ObjectOutputStream(gos);) {
			oos.writeObject(o);
			oos.flush();
			// finish writes the gzip trailer now, so toByteArray sees a complete gzip stream. The
			// streams are closed only afterwards, when the try block exits.
			gos.finish();
			baos.flush();
			return baos.toByteArray();
		}
	}

}
