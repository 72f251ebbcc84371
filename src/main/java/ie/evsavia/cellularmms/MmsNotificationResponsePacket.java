/*
 * Models m-notifyresp.ind, which MmsModem posts after a fetch with status "Retrieved". Encoding
 * writes only the X-Mms-Status header. Decoding reads that status and logs any other header.
 */
package ie.evsavia.cellularmms;

import ie.evsavia.wapstack.wsp.WspDecoder;
import ie.evsavia.wapstack.wsp.WspEncodedHeader;
import ie.evsavia.wapstack.wsp.WspEncoder;
import ie.evsavia.wapstack.wsp.WspFieldValue;
import ie.evsavia.wapstack.wsp.WspProtocolException;

import org.apache.log4j.Logger;

public class MmsNotificationResponsePacket extends MmsPacket {
    private String status;
    static Logger logger = Logger.getLogger(MmsNotificationResponsePacket.class);

    public MmsNotificationResponsePacket(String transactionId, String status) {
        super(MESSAGE_TYPE_NOTIFICATION_RESP, transactionId);
        this.status = status;
    }

    /**
     * Reads headers until the decoder is exhausted. A status that cannot be converted is rethrown
     * as a protocol error naming the header.
     */
    public MmsNotificationResponsePacket(String transactionId, WspDecoder decoder) throws WspProtocolException {
        super(MESSAGE_TYPE_NOTIFICATION_RESP, transactionId);
        while (!decoder.isAtEndOfStream()) {
            WspEncodedHeader header = mmsHeaders.readHeader(decoder);
            String name = header.getName();
            WspFieldValue value = header.getValue();
            try {
                if ("X-Mms-Status".equals(name)) {
                    status = getStatus(value);
                } else {
                    logger.debug("Unexpected header: " + name + ": " + value);
                }
            } catch (Exception e) {
                throw new WspProtocolException("Could not decode " + name + ": " + value, e);
            }

        }
    }

    /**
     * The status string is mapped to its octet form by getStatusOctet before encoding.
     */
    void writePacket(WspEncoder encoder) {
        encoder.write(mmsHeaders.encodeHeader("X-Mms-Status", getStatusOctet(status)));
    }

    /**
     * Lets the caller set the message type instead of the fixed notify-response type.
     */
    public MmsNotificationResponsePacket(int messageType, String transactionId, String status) {
        super(messageType, transactionId);
        this.status = status;
    }

    public String toString() {
        return super.toString() + " ::: MmsNotificationResponsePacket{" +
                "status='" + status + '\'' +
                '}';
    }
}
