/*
 * Fetches the device model name from the product-info service. requestStop sends one
 * ReadProductInfo event with a fresh transaction id, onMessage decodes the reply, and
 * getAttribute(256) returns the stored name once a reply with status OK has been read in full.
 */
package email40.app.device;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import email40.app.event.DiscoveryClient;
import email40.app.event.LocalMessageCodec;
import email40.app.util.BaseHandler;

public final class ProductInfoRequest extends DiscoveryClient {
    private boolean infoLoaded;
    private String modelName;

    public ProductInfoRequest() {
        this.infoLoaded = false;
        this.modelName = null;
        this.serviceName = "nokia.product-info";
    }

    public final boolean connect(BaseHandler handler) {
        return super.connect(handler);
    }

    public final void requestStop() {
        if (this.isConnected() && !this.isStopRequested()) {
            // The flag is set before sending, so one request goes out per connection; encode or
            // send errors are ignored.
            this.stopRequested = true;
            ProductInfoRequest request = this;

            try {
                DataEncoder encoder;
                (encoder = new DataEncoder("Conv-BEB")).putStart(14, "event");
                encoder.put(13, "name", "ReadProductInfo");
                encoder.put(2, "trans_id", DiscoveryClient.nextDiscoveryId());
                encoder.putEnd(14, "event");
                byte[] data = encoder.getData();
                request.connection.send(data, 0, data.length);
            } catch (Exception e) {
            }

        }
    }

    public final boolean isReady() {
        return this.infoLoaded;
    }

    protected final String getServiceName() {
        return "1.[0-3]";
    }

    protected final String getServiceAddress() {
        return this.serviceName;
    }

    public final Object getAttribute(int key) {
        String value = null;
        if (this.infoLoaded) {
            switch(key) {
            case 256:
                // Key 256 is the only key handled and yields the model name; every other key
                // yields null.
                value = this.infoLoaded ? this.modelName : null;
            default:
            }
        }

        return value;
    }

    protected final void onMessage(LocalMessageProtocolMessage message) {
        String name = null;

        try {
            DataDecoder decoder;
            (decoder = new DataDecoder("Conv-BEB", message.getData(), 0, message.getLength())).getStart(14);
            name = decoder.getString(13);
            if (!name.equalsIgnoreCase("ReadProductInfo")) {
                if (name.equalsIgnoreCase("Common")) {
                    LocalMessageCodec.decodeMessageVersion(message.getData(), message.getLength(), decoder, name);
                }

                return;
            }

            // The reply's transaction id is read only to advance the decoder; only a status of
            // exactly "OK" continues.
            decoder.getInteger(2);
            if (!decoder.getString(10).equals("OK")) {
                return;
            }

            // The reply carries six strings in a fixed order and the fifth is the model name;
            // infoLoaded is set only after the sixth, so a short reply leaves it false.
            decoder.getString(10);
            decoder.getString(10);
            decoder.getString(10);
            this.modelName = decoder.getString(10);
            decoder.getString(10);
            this.infoLoaded = true;
        } catch (Exception e) {
        }
    }
}
