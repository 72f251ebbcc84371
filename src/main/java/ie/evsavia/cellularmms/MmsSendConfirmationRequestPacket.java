/*
 * Holds the reply to a send request: the response status, the response text and the message id.
 * The decoding constructor reads headers until the stream ends. Because writePacket isn't
 * overridden, encode writes only the common headers.
 */
package ie.evsavia.cellularmms;

import ie.evsavia.wapstack.wsp.WspDecoder;
import ie.evsavia.wapstack.wsp.WspEncodedHeader;
import ie.evsavia.wapstack.wsp.WspFieldValue;
import ie.evsavia.wapstack.wsp.WspProtocolException;

public class MmsSendConfirmationRequestPacket extends MmsPacket {

    /**
     * Stays 0, the value of RESPONSE_CODE_OK, when no status header is present.
     */
    private int responseCode;
    private String responseText;
    private String messageId;


    public MmsSendConfirmationRequestPacket(String transactionId) {
        super(MESSAGE_TYPE_SEND_CONF, transactionId);
    }

    public MmsSendConfirmationRequestPacket(String transactionId, WspDecoder decoder) throws WspProtocolException {
        super(MESSAGE_TYPE_SEND_CONF, transactionId);
        // Headers may come in any order; a repeated header overwrites the earlier value, and
        // unknown headers are skipped without logging.
        while(!decoder.isAtEndOfStream()) {
            WspEncodedHeader header = mmsHeaders.readHeader(decoder);
            String name = header.getName();
            WspFieldValue value = header.getValue();
            if("X-Mms-Response-Status".equals(name)) {
                responseCode = value.getSpecialCode();
            } else if("X-Mms-Response-Text".equals(name)) {
                // The response text is read with getStringValueMaybeSkippingInteger rather than
                // getStringValue.
                responseText = value.getStringValueMaybeSkippingInteger();
            } else if("Message-ID".equals(name)) {
                messageId = value.getStringValue();
            }

        }

    }


    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseText() {
        return responseText;
    }

    public String getMessageId() {
        return messageId;
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(super.toString()).append(" ::: ");
        sb.append("MmsSendConfirmationRequestPacket");
        sb.append("{responseCode=").append(responseCode);
        sb.append(", responseText='").append(responseText).append("'");
        sb.append(", messageId='").append(messageId).append("'");
        sb.append("}");
        return sb.toString();
    }
}
