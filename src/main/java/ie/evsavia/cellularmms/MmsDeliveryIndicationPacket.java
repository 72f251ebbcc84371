/*
 * Builds a delivery report from a stream of encoded MMS headers. The constructor reads headers one
 * at a time until the decoder reports end of stream. It keeps Message-ID, To, Date and
 * X-Mms-Status, logs any other name at debug level, and the getters then expose whatever was
 * captured.
 */
package ie.evsavia.cellularmms;

import ie.evsavia.wapstack.wsp.WspDecoder;
import ie.evsavia.wapstack.wsp.WspEncodedHeader;
import ie.evsavia.wapstack.wsp.WspFieldValue;
import ie.evsavia.wapstack.wsp.WspHeaderDateValue;
import ie.evsavia.wapstack.wsp.WspProtocolException;

import java.util.Date;

import org.apache.log4j.Logger;

public class MmsDeliveryIndicationPacket extends MmsPacket {
    private String messageId;
    private String toAddress;
    private Date date;
    private String status;
    static Logger logger = Logger.getLogger(MmsDeliveryIndicationPacket.class);

    public MmsDeliveryIndicationPacket(WspDecoder headerDecoder) throws WspProtocolException {
        // No transaction id. Each field is set only if its header appears
        // below and otherwise stays null.
        super(MESSAGE_TYPE_DELIVERY_IND, null);
        // Each pass consumes exactly one header from the decoder, so an empty stream leaves every
        // field null.
        while(!headerDecoder.isAtEndOfStream()) {
            WspEncodedHeader header = mmsHeaders.readHeader(headerDecoder);
            String name = header.getName();
            WspFieldValue value = header.getValue();
            // A failure while extracting one value aborts the constructor too. Date relies on the
            // header itself being a WspHeaderDateValue.
            try {
                // Comparing on the literal means a null header name falls through to the debug
                // branch instead of throwing. A repeated header overwrites the earlier value, so
                // the last one wins.
                if("Message-ID".equals(name))
                    this.messageId = value.getStringValue();
                else if("To".equals(name))
                    this.toAddress = value.getStringValue();
                else if("Date".equals(name))
                    this.date = ((WspHeaderDateValue)header).getDate();
                else if("X-Mms-Status".equals(name))
                    this.status = decodeStatus(value);
                else
                    logger.debug("Unexpected header: " + name + ": " + value);
            }
            catch(Exception excp) {
                // Any exception, including a ClassCastException from the Date cast, is rethrown as
                // a protocol error that names the header and keeps the original as its cause.
                throw new WspProtocolException("Could not decode " + name + ": " + value, excp);
            }
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public String getToAddress() {
        return toAddress;
    }

    public Date getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public String toString() {
        return super.toString() + " ::: " + "MmsDeliveryIndicationPacket{" + "messageId='" + messageId + "'" + ", toAddress='" + toAddress + "'" + ", date=" + date + ", status='" + status + "'" + "}";
    }
}
