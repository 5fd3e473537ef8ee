/*
 * Decodes a tagged binary stream. Each object is a skipped leading byte, a null flag and then a
 * type byte with its payload. readObject branches on the type byte and calls itself for arrays and
 * hashtables. A Record is rebuilt by a factory that is looked up by a type name read first. The
 * primitive readers wrap DataInputStream and rethrow its checked exceptions unchecked.
 */
package email40.app.account3;

import email40.app.factory.ObjectFactory;
import email40.app.registry.ServiceRegistry;
import email40.app.util.StringUtils;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Limited set of object supported: All objects should implement the Record
 * interface. Basic types with the exception of byte are also supported
 * (Integer, Boolean, Long, String...)
 */
public final class DataReader {
	private DataInputStream input = null;

	/**
	 * Creates a new instance of DataReader
	 */
	public DataReader(DataInputStream stream) {
		input = stream;
	}

	public final boolean readBoolean() {
		try {
			return input.readBoolean();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The only reader that declares IOException; the others throw the same exceptions without
	 * declaring them.
	 */
	public final byte readByte() throws IOException {
		return input.readByte();
	}

	public final short readShort() {
		try {
			return input.readShort();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public final int readInt() {
		try {
			return input.readInt();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public final long readLong() {
		try {
			return input.readLong();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public final String readString() {
		Object rtn = null;

		// Any non-String value, an Integer for example, gives null rather than an error, but the
		// stream has still moved past it.
		if (((rtn = readObject()) != null) && (rtn instanceof String))
			return ((String) rtn);
		return null;
	}

	/**
	 * Gives null when the value is not a byte array, when transform returns null, or when decoding
	 * throws. The bytes are turned into text with the platform default charset.
	 */
	public final String readEncryptedString(Transformer transformer) {
		Object rtn = null;

		if (((rtn = readObject()) != null) && (rtn instanceof byte[])) {
			try {
				byte[] decoded = null;

				if ((decoded = transformer.transform(
						(byte[]) rtn, false)) != null)
					return new String(decoded);
				else
					return null;
			} catch (Exception e) {
			}
		}
		return null;
	}

	public final Object readObject() {
		byte type;
		int i;

		try {
			// The leading byte's value is read and ignored. When the null flag is true, no type
			// byte follows.
			input.readByte();
			if (input.readBoolean()) // null
				return (null);
			type = input.readByte();

			switch (type) {
			case 114: // array of objects
			{
				// The capacity equals the count just read, and adding exactly that many elements
				// never grows it, so the loop reads count elements.
				Vector array = new Vector(input.readInt());

				for (i = 0; i < array.capacity(); i++)
					array.addElement(readObject());
				return (array);
			}

			case 115: // hashtable
				return (readHashtable());

			case 118: // Record
				return (readTypedObject());

			case 116: // byte array
			{
				byte[] tmp = new byte[input.readInt()];

				input.readFully(tmp);
				return (tmp);
			}

			case 117: // object array
			{
				Object[] tmp = new Object[input.readInt()];

				for (i = 0; i < tmp.length; i++)
					tmp[i] = readObject();
				return (tmp);
			}

			case 119: // integer
				return (new Integer(input.readInt()));
			case 122: // short integer
				return (new Short(input.readShort()));
			case 120: // Boolean
				return (new Boolean(input.readBoolean()));
			case 121: // long
				return (new Long(input.readLong()));
			case 113: // String
				return (input.readUTF());
			case 124: // int array
			{
				// A negative count is treated as 0.
				int[] array = new int[(((i = input.readInt()) > -1) ? i : 0)];

				for (i = 0; i < array.length; i++)
					array[i] = input.readInt();
				return (array);
			}

			case 123: // int array[][]
			{
				int[][] matrix = null;
				int[] array;

				// A negative count here throws NegativeArraySizeException, which is rethrown
				// unchanged.
				matrix = new int[input.readInt()][];
				for (i = 0; i < matrix.length; i++) {
					array = new int[input.readInt()];
					for (int j = 0; j < array.length; j++)
						array[j] = input.readInt();
					matrix[i] = array;
				}
				return (matrix);
			}

			case 125: // string array
			{
				String[] array = new String[(((i = input.readInt()) > -1)
						? i : 0)];

				for (i = 0; i < array.length; i++)
					array[i] = readString();
				return (array);
			}

			default:
				throw new IOException("Unknown type: " + type);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * A null or empty type name, or one with no registered factory, raises IOException. The
	 * factory then reads the rest of the record from this reader.
	 */
	private Record readTypedObject() {
		String t = null;
		ObjectFactory factory = null;

		try {
			if (!StringUtils.isNotEmpty((t = readString())))
				throw new IOException();
			if ((factory = ServiceRegistry.findDescriptor(t)) == null)
				throw new IOException();

			return (factory.create(t, this));
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private Hashtable readHashtable() throws IOException {
		int l = input.readInt();
		Hashtable rtn = new Hashtable(l);

		for (int i = 0; i < l; i++)
			rtn.put(readObject(), readObject());
		return (rtn);
	}

	/**
	 * Closing this reader closes the DataInputStream it wraps.
	 */
	public final void close() throws IOException {
		try {
			input.close();
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
