/*
 * Holds an m-notification-ind, the MMSC's notice that a message is waiting at a content location.
 * The decoding constructor reads headers until the decoder is exhausted. It stores the known ones
 * and logs the rest. writePacket emits the same fields in a fixed order. MmsModem reads only the
 * content location, which it uses to fetch the message.
 */
package ie.evsavia.cellularmms;

import ie.evsavia.wapstack.util.ByteUtils;
import ie.evsavia.wapstack.wsp.WspDecoder;
import ie.evsavia.wapstack.wsp.WspEncodedHeader;
import ie.evsavia.wapstack.wsp.WspEncoder;
import ie.evsavia.wapstack.wsp.WspFieldValue;
import ie.evsavia.wapstack.wsp.WspProtocolException;

import java.util.Date;

import org.apache.log4j.Logger;

public class MmsNotificationIndicationPacket extends MmsPacket {

    /*
    X-Mms-Version: 1.0 <- 96
    From Insert-address-token
    X-Mms-Message-Class: Personal 03
    X-Mms-Message-Size: 154
    X-Mms-Expiry: 81757 ds (81757 seconds, 22.7 hours)
    X-Mms-Content-Location
    Relative-Token Service-Center
    */
    private String contentLocation;
    /**
     * Always encoded, so a value that was never set goes out as zero.
     */
    private long messageSize;
    private String from;
    private Date expiryTime;
    /**
     * Used only when encoding; decoding sets expiryTime and leaves this at zero.
     */
    private long expiryRelativeSeconds;
    private String messageClass;
    private String subject;
    static Logger logger = Logger.getLogger(MmsNotificationIndicationPacket.class);

    public MmsNotificationIndicationPacket(String transactionId) {
        super(MESSAGE_TYPE_NOTIFICATION_IND, transactionId);
    }

    /**
     * Any failure while converting a known header is rethrown with that header's name and raw
     * value, so one bad field aborts the whole packet.
     */
    public MmsNotificationIndicationPacket(String transactionId, WspDecoder decoder) throws WspProtocolException {
        super(MESSAGE_TYPE_NOTIFICATION_IND, transactionId);
        while (!decoder.isAtEndOfStream()) {
            WspEncodedHeader header = mmsHeaders.readHeader(decoder);
            String name = header.getName();
            WspFieldValue value = header.getValue();
            try {
                if ("X-Mms-Content-Location".equals(name)) {
                    contentLocation = value.getStringValue();
                } else if ("Subject".equals(name)) {
                    subject = value.getStringValue();
                } else if ("X-Mms-Message-Size".equals(name)) {
                    // The size comes as raw bytes that ByteUtils.extractInteger turns into a
                    // number.
                    messageSize = ByteUtils.extractInteger(value.getBytesValue());
                } else if ("X-Mms-Expiry".equals(name)) {
                    // Expiry is decoded to an absolute Date whether it was sent as absolute or
                    // relative.
                    expiryTime = decodeTime(value);
                } else if ("X-Mms-Message-Class".equals(name)) {
                    messageClass = decodeMessageClass(value);
                } else if ("From".equals(name)) {
                    from = decodeFromAddress(value);
                } else {
                    // Unknown headers are skipped rather than rejected, so extra fields from an
                    // MMSC do not break decoding.
                    logger.debug("Unexpected header: " + name + ": " + value);
                }
            } catch (Exception e) {
                throw new WspProtocolException("Could not decode " + name + ": " + value, e);
            }

        }
    }

    /**
     * From is always written first, and the message size is always written. Class, content
     * location and subject are written only when non-null.
     */
    void writePacket(WspEncoder encoder) {
        //X-Mms-Message-Class: Personal 03
        //X-Mms-Message-Size: 154
        //X-Mms-Expiry: 81757 ds (81757 seconds, 22.7 hours)
        //X-Mms-Content-Location
        // From Insert-address-token
        //Relative-Token Service-Center

        writeFromAddress(encoder);

        // The class name is converted back to its octet form by getMessageClassOctet.
        if (getMessageClass() != null) {
            encoder.write(mmsHeaders.encodeHeader("X-Mms-Message-Class", getMessageClassOctet(getMessageClass())));
        }
        encoder.write(mmsHeaders.encodeHeader("X-Mms-Message-Size", ByteUtils.writeInteger(messageSize)));
        // Both the absolute expiry and the relative seconds are passed on; writeTimeHeader chooses
        // which form to encode.
        writeTimeHeader(encoder, "X-Mms-Expiry", expiryTime, expiryRelativeSeconds);
        if (contentLocation != null) {
            encoder.write(mmsHeaders.encodeHeader("X-Mms-Content-Location", contentLocation));
        }
        if (subject != null) {
            encoder.write(mmsHeaders.encodeHeader("Subject", subject));
        }
    }

    /**
     * Builds the From value as the address-present token followed by a null-terminated address
     * string, then wraps those bytes as the header value.
     */
    private void writeFromAddress(WspEncoder encoder) {
        WspEncoder fromEncoder = new WspEncoder();
        fromEncoder.writeUint8(FROM_ADDRESS_PRESENT_TOKEN);
        fromEncoder.writeNullTerminatedString(from);
        encoder.write(mmsHeaders.encodeHeader("From", fromEncoder.getBytes()));
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String toString() {
        return super.toString() + " ::: MmsNotificationIndicationPacket{" +
                "contentLocation='" + contentLocation + '\'' +
                ", messageSize=" + messageSize +
                ", from='" + from + '\'' +
                ", expiryTime=" + expiryTime +
                ", messageClass='" + messageClass + '\'' +
                ", subject='" + subject + '\'' +
                '}';
    }

    public void setContentLocation(String contentLocation) {
        this.contentLocation = contentLocation;
    }

    public void setMessageSize(long messageSize) {
        this.messageSize = messageSize;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setExpiryTime(Date expiryTime) {
        this.expiryTime = expiryTime;
    }

    public void setMessageClass(String messageClass) {
        this.messageClass = messageClass;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public long getMessageSize() {
        return messageSize;
    }

    public String getFrom() {
        return from;
    }

    public Date getExpiryTime() {
        return expiryTime;
    }

    public String getMessageClass() {
        return messageClass;
    }

    public String getSubject() {
        return subject;
    }

    public long getExpiryRelativeSeconds() {
        return expiryRelativeSeconds;
    }

    public void setExpiryRelativeSeconds(long expiryRelativeSeconds) {
        this.expiryRelativeSeconds = expiryRelativeSeconds;
    }
}
