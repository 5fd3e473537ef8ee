// Stand-in for the phone's message codec (com.nokia.mid.s40.codec): reads back what DataEncoder wrote, element by element.
package com.nokia.mid.s40.codec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * getName, getType and listHasMoreItems look at the next element without reading it. Reading an
 * element of another kind or type than asked for throws IOException.
 */
public class DataDecoder {

    private final DataInputStream in;
    private boolean peeked;
    private int kind;
    private int type;
    private String name;

    public DataDecoder(String format, byte[] data, int offset, int length) {
        in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

    public void getStart(int type) throws IOException {
        next(DataEncoder.START, type);
    }

    public void getEnd(int type) throws IOException {
        next(DataEncoder.END, type);
    }

    public String getString(int type) throws IOException {
        next(DataEncoder.VALUE, type);
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] utf = new byte[length];
        in.readFully(utf);
        return new String(utf, "UTF-8");
    }

    public long getInteger(int type) throws IOException {
        next(DataEncoder.VALUE, type);
        return in.readLong();
    }

    public double getFloat(int type) throws IOException {
        next(DataEncoder.VALUE, type);
        return in.readDouble();
    }

    public boolean getBoolean() throws IOException {
        next(DataEncoder.VALUE, 0);
        return in.readBoolean();
    }

    public byte[] getByteArray() throws IOException {
        next(DataEncoder.VALUE, DataType.BYTES);
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    /** Name of the next element; null before an end. */
    public String getName() throws IOException {
        peek();
        return name;
    }

    public int getType() throws IOException {
        peek();
        return type;
    }

    /** False before an end element or at the end of the data. */
    public boolean listHasMoreItems() throws IOException {
        if (!peeked && in.available() == 0) {
            return false;
        }
        peek();
        return kind != DataEncoder.END;
    }

    private void peek() throws IOException {
        if (!peeked) {
            kind = in.readByte();
            type = in.readByte();
            name = kind == DataEncoder.END ? null : in.readUTF();
            peeked = true;
        }
    }

    private void next(int wantedKind, int wantedType) throws IOException {
        peek();
        if (kind != wantedKind || type != wantedType) {
            throw new IOException("expected element " + wantedKind + "/" + wantedType + ", found " + kind + "/" + type);
        }
        peeked = false;
    }
}
