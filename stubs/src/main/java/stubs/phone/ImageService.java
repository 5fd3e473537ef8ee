// Stand-in for the phone's image service "nokia.image-processing", version 1.0, which can't be had off the
// phone: a localmsg:// server in this VM that answers the version handshake and each "Scale" request by
// shrinking the image file (nearest neighbour) to the requested resolution or size in KB, written as PNG
// beside the original; an image already within the limits is answered with its own path.
package stubs.phone;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class ImageService extends PhoneService {


    public ImageService() throws IOException {
        super("nokia.image-processing");
        new Thread(this).start();
    }

    void serve(LocalMessageProtocolConnection connection) {
        try {
            LocalMessageProtocolMessage msg = connection.newMessage(null);
            while (true) {
                connection.receive(msg);
                DataDecoder in = new DataDecoder("Conv-BEB", msg.getData(), 0, msg.getLength());
                in.getStart(14);
                String name = in.getString(13);
                DataEncoder out = new DataEncoder("Conv-BEB");
                out.putStart(14, "event");
                if (name.equals("Common")) {
                    out.put(13, "name", "Common");
                    out.putStart(14, "message");
                    out.put(13, "name", "ProtocolVersion");
                    out.put(10, "version", "1.0");
                    out.putEnd(14, "message");
                } else if (name.equals("Scale")) {
                    long transId = in.getInteger(2);
                    String file = in.getString(11);
                    int maxWidth = 0, maxHeight = 0, maxKb = 0;
                    in.getStart(15);
                    while (in.listHasMoreItems()) {
                        String limit = in.getName();
                        int value = (int) in.getInteger(5);
                        if (limit.equals("max_hres")) {
                            maxWidth = value;
                        } else if (limit.equals("max_vres")) {
                            maxHeight = value;
                        } else {
                            maxKb = value;
                        }
                    }
                    String result = null;
                    try {
                        result = scale(file, maxWidth, maxHeight, maxKb);
                    } catch (Exception e) {
                        // answered as failed
                    }
                    out.put(13, "name", "Scale");
                    out.put(2, "trans_id", transId);
                    out.put(10, "state", result != null ? "Complete" : "Failed");
                    if (result != null) {
                        out.put(11, "filename", result);
                    }
                } else {
                    continue; // Cancel: each scale was answered before this message was read
                }
                out.putEnd(14, "event");
                byte[] data = out.getData();
                connection.send(data, 0, data.length);
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    /** Answers the path (without "file:///") of an image of the file within the limits. */
    static String scale(String file, int maxWidth, int maxHeight, int maxKb) throws IOException {
        FileConnection source = (FileConnection) Connector.open("file:///" + file);
        long size = source.fileSize();
        InputStream in = source.openInputStream();
        Image image;
        try {
            image = Image.createImage(in);
        } finally {
            in.close();
            source.close();
        }
        int w = image.getWidth(), h = image.getHeight();
        double factor = 1;
        if (maxKb > 0 && size > maxKb * 1024L) {
            factor = Math.sqrt(maxKb * 1024.0 / (w * h * 3 + 1024));
        } else if (maxKb <= 0) {
            factor = Math.min(1, Math.min(maxWidth / (double) w, maxHeight / (double) h));
        }
        if (factor >= 1) {
            return file;
        }
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        byte[] png;
        int sw, sh;
        do {
            sw = Math.max(1, (int) (w * factor));
            sh = Math.max(1, (int) (h * factor));
            png = png(rgb, w, h, sw, sh);
            factor *= 0.8;
        } while (maxKb > 0 && png.length > maxKb * 1024L && (sw > 1 || sh > 1));
        int dot = file.lastIndexOf('.');
        String target = (dot > file.lastIndexOf('/') ? file.substring(0, dot) : file) + "_" + sw + "x" + sh + ".png";
        FileConnection output = (FileConnection) Connector.open("file:///" + target);
        try {
            if (!output.exists()) {
                output.create();
            }
            output.truncate(0);
            OutputStream os = output.openOutputStream();
            os.write(png);
            os.close();
        } finally {
            output.close();
        }
        return target;
    }

    /** The w x h pixels sampled to sw x sh (nearest neighbour), as an RGB PNG. */
    private static byte[] png(int[] rgb, int w, int h, int sw, int sh) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        for (int y = 0; y < sh; y++) {
            z.write(0);
            for (int x = 0; x < sw; x++) {
                int p = rgb[(y * h / sh) * w + x * w / sw];
                z.write(p >> 16);
                z.write(p >> 8);
                z.write(p);
            }
        }
        z.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(sw);
        ihdr.writeInt(sh);
        ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
