/*
 * Serializes values onto a DataOutputStream: plain primitives through the small write methods, and
 * tagged, self-describing values through writeObject. writeObject emits a marker byte of 1 and a
 * null flag for every value, then for a non-null value a one-byte type tag and the data, recursing
 * for Vector, Hashtable, String[] and Object[] elements. Record objects are written as their type
 * name followed by whatever their own write method emits through this same writer, which is how
 * AccountManager and ServiceContentInfo persist themselves.
 */
package email40.app.account3;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ObjectWriter {
    private DataOutputStream out = null;

    public ObjectWriter(DataOutputStream dataOutputStream) {
        this.out = dataOutputStream;
    }

    public final void writeBoolean(boolean z) throws IOException {
        this.out.writeBoolean(z);
    }

    public final void writeByte(int i) throws IOException {
        this.out.writeByte(i);
    }

    public final void writeShort(int i) throws IOException {
        this.out.writeShort(i);
    }

    public final void writeInt(int i) throws IOException {
        this.out.writeInt(i);
    }

    public final void writeLong(long j) throws IOException {
        this.out.writeLong(j);
    }

    /**
     * Null or empty input writes only the null marker (bytes 1 and true); otherwise the string's
     * platform-default bytes are passed through the transformer and stored as a byte[] value with
     * tag 116.
     */
    public final void writeEncryptedString(String str, Transformer transformer) throws IOException {
        byte[] bArr = null;
        if (str != null && str.length() > 0) {
            bArr = transformer.transform(str.getBytes(), true);
        }
        writeObject(bArr);
    }

    public final void writeString(String str) throws IOException {
        writeObject(str);
    }

    // Each value starts with a marker byte and a null flag, followed by a type tag and the data
    public final void writeObject(Object object) throws IOException {
        // A null value is just the two bytes 1 and true, with no tag, so readers must check the
        // flag before expecting a tag.
        if (object != null) {
            if (object instanceof String) {
                writeByte(1);
                writeBoolean(false);
                writeByte(113);
                // Strings use DataOutputStream's modified UTF-8 with its two-byte length, which
                // limits the encoded form to 65535 bytes.
                this.out.writeUTF((String) object);
            } else if (object instanceof Vector) {
                Vector vector = (Vector) object;
                writeByte(1);
                writeBoolean(false);
                writeByte(114);
                // A Vector is its element count followed by each element as its own tagged value;
                // for a two-string Vector that is 1, false, 114, int 2, then two String entries.
                int size = vector.size();
                writeInt(size);
                for (int i = 0; i < size; i++) {
                    writeObject(vector.elementAt(i));
                }
            } else if (object instanceof Hashtable) {
                Hashtable hashtable = (Hashtable) object;
                writeByte(1);
                writeBoolean(false);
                writeByte(115);
                writeInt(hashtable.size());
                // Entries follow the Hashtable's enumeration order, each as a key value then its
                // mapped value.
                Enumeration keys = hashtable.keys();
                while (keys.hasMoreElements()) {
                    Object nextElement = keys.nextElement();
                    writeObject(nextElement);
                    writeObject(hashtable.get(nextElement));
                }
            } else if (object instanceof Integer) {
                writeByte(1);
                writeBoolean(false);
                writeByte(119);
                writeInt(((Integer) object).intValue());
            } else if (object instanceof Boolean) {
                writeByte(1);
                writeBoolean(false);
                writeByte(120);
                writeBoolean(((Boolean) object).booleanValue());
            } else if (object instanceof Long) {
                writeByte(1);
                writeBoolean(false);
                writeByte(121);
                writeLong(((Long) object).longValue());
            } else if (object instanceof Short) {
                writeByte(1);
                writeBoolean(false);
                writeByte(122);
                writeShort(((Short) object).shortValue());
            } else if (object instanceof byte[]) {
                writeByte(1);
                writeBoolean(false);
                writeByte(116);
                byte[] bArr = (byte[]) object;
                writeInt(bArr.length);
                this.out.write(bArr, 0, bArr.length);
            } else if (object instanceof int[]) {
                writeByte(1);
                writeBoolean(false);
                writeByte(124);
                int[] iArr = (int[]) object;
                writeInt(iArr.length);
                for (int i2 = 0; iArr != null && i2 < iArr.length; i2++) {
                    writeInt(iArr[i2]);
                }
            } else if (object instanceof String[]) {
                writeByte(1);
                writeBoolean(false);
                writeByte(125);
                String[] strArr = (String[]) object;
                writeInt(strArr.length);
                for (int i3 = 0; strArr != null && i3 < strArr.length; i3++) {
                    writeObject(strArr[i3]);
                }
            } else if (object instanceof int[][]) {
                writeByte(1);
                writeBoolean(false);
                writeByte(123);
                int[][] iArr2 = (int[][]) object;
                int length = iArr2.length;
                writeInt(length);
                for (int i4 = 0; i4 < length; i4++) {
                    int[] iArr3 = iArr2[i4];
                    int length2 = iArr3.length;
                    writeInt(length2);
                    for (int i5 = 0; i5 < length2; i5++) {
                        writeInt(iArr3[i5]);
                    }
                }
            } else if (object instanceof Object[]) {
                writeByte(1);
                writeBoolean(false);
                this.out.writeByte(117);
                Object[] objArr = (Object[]) object;
                this.out.writeInt(objArr.length);
                for (int i6 = 0; i6 < objArr.length; i6++) {
                    writeObject(objArr[i6]);
                }
            } else if (object instanceof Record) {
                Record record = (Record) object;
                writeByte(1);
                writeBoolean(false);
                writeByte(118);
                // The type name is written as a String value so a reader can choose the class
                // before the record's own fields follow.
                writeObject(record.getTypeName());
                record.write(this);
            } else {
                // The marker and a false null flag are already on the stream when the exception is
                // thrown, so the output is left with a partial value.
                writeByte(1);
                writeBoolean(false);
                throw new IOException(new StringBuffer().append("Unknown type: ").append(object.getClass().getName()).toString());
            }
        } else {
            writeByte(1);
            writeBoolean(true);
        }
    }
}
