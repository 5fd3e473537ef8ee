// Stand-in for the phone's message codec (com.nokia.mid.s40.codec): writes typed, named elements that DataDecoder reads back.
package com.nokia.mid.s40.codec;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Each element is: kind byte (VALUE, START or END), type tag byte, then for VALUE and START the
 * name (UTF), then for VALUE the payload: boolean byte, 8-byte integer, or int length and bytes
 * (strings in UTF-8, length -1 for null).
 */
public class DataEncoder {

    static final int VALUE = 0;
    static final int START = 1;
    static final int END = 2;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public DataEncoder(String format) {
    }

    public void putStart(int type, String name) throws IOException {
        head(START, type, name);
    }

    public void putEnd(int type, String name) throws IOException {
        out.writeByte(END);
        out.writeByte(type);
    }

    public void put(int type, String name, boolean value) throws IOException {
        head(VALUE, type, name);
        out.writeBoolean(value);
    }

    public void put(int type, String name, long value) throws IOException {
        head(VALUE, type, name);
        out.writeLong(value);
    }

    public void put(int type, String name, String value) throws IOException {
        head(VALUE, type, name);
        if (value == null) {
            out.writeInt(-1);
        } else {
            byte[] utf = value.getBytes("UTF-8");
            out.writeInt(utf.length);
            out.write(utf);
        }
    }

    public void put(String name, byte[] data, int length) throws IOException {
        head(VALUE, DataType.BYTES, name);
        out.writeInt(length);
        if (length > 0) {
            out.write(data, 0, length);
        }
    }

    public byte[] getData() {
        return bytes.toByteArray();
    }

    private void head(int kind, int type, String name) throws IOException {
        out.writeByte(kind);
        out.writeByte(type);
        out.writeUTF(name == null ? "" : name);
    }
}
