/*
 * Carries a retrieved MMS message. It is either built from an MmsMessage for sending, or filled by
 * readHeadersAndContent when decode meets message type 0x04. writePacket emits the message headers
 * in a fixed order and ends with Content-Type followed by the multipart body, which matches the
 * reader's rule that Content-Type comes last.
 */
package ie.evsavia.cellularmms;

import ie.evsavia.vivato.message.MultipartMimeContent;
import ie.evsavia.wapstack.wsp.ContentTypes;
import ie.evsavia.wapstack.wsp.WspDecoder;
import ie.evsavia.wapstack.wsp.WspEncodedHeader;
import ie.evsavia.wapstack.wsp.WspEncoder;
import ie.evsavia.wapstack.wsp.WspMultipartEncoding;
import ie.evsavia.wapstack.wsp.WspProtocolException;

public class MmsRetrieveConfPacket extends MmsPacket {

    /**
     * The decoding constructor fills this initial empty message; the other constructor replaces
     * it.
     */
    private MmsMessage message = new MmsMessage();


    public MmsRetrieveConfPacket(String transactionId, MmsMessage message) {
        super(MESSAGE_TYPE_RETRIEVE_CONF, transactionId);
        this.message = message;

    }

    public MmsRetrieveConfPacket(String transactionId, WspDecoder decoder) throws WspProtocolException {
        super(MESSAGE_TYPE_RETRIEVE_CONF, transactionId);
        readHeadersAndContent(decoder, transactionId, this.message);

    }

    /**
     * Optional headers are written only when they are set, but From is always written with the
     * not-present token, so decoding this packet gives a null From address.
     */
    void writePacket(WspEncoder mmsPacket) {
        if(message.getMessageId() != null)
            mmsPacket.write( mmsHeaders.encodeHeader("Message-ID", message.getMessageId()));
        if(message.getDate() != null) {
            WspEncoder dateParamEncoder = new WspEncoder();
            // Written as plain seconds since the epoch, with no absolute or relative token, unlike
            // the time headers that writeTimeHeader writes.
            dateParamEncoder.writeLongInteger(message.getDate().getTime() / 1000L);
            mmsPacket.write( mmsHeaders.encodeHeader("Date", dateParamEncoder.getBytes()));
        }
        //TODO: Figure out how to leave From blank as suggested by the MMS spec
        mmsPacket.write( mmsHeaders.encodeHeader("From", new byte[] { (byte) FROM_ADDRESS_NOTPRESENT_TOKEN })); //TODO: Replace with msg.getFromAddress
        writeAddresses(mmsPacket, message.getToAddresses(), "To");
        writeAddresses(mmsPacket, message.getCcAddresses(), "Cc");
        writeAddresses(mmsPacket, message.getBccAddresses(), "Bcc");
        if(message.getSubject() != null) {
            mmsPacket.write( mmsHeaders.encodeHeader("Subject", message.getSubject()));
        }
        if(message.getMessageClass() != null) {
            mmsPacket.write( mmsHeaders.encodeHeader("X-Mms-Message-Class", getMessageClassOctet(message.getMessageClass())));
        }
        //This must be after MsgClass?
        if(message.getPriority() != null) {
            mmsPacket.write( mmsHeaders.encodeHeader("X-Mms-Priority",  getPriorityOctet(message.getPriority()) ));
        }

        // Each report header appears only when it is requested; when it is absent, decodeBoolean
        // is never reached and the flag stays false.
        if(message.isDeliveryReceiptRequested()) {
            mmsPacket.write( mmsHeaders.encodeHeader("X-Mms-Delivery-Report",  0 )); //WAP spec uses 0 for TRUE
        }
        if(message.isReadReceiptRequested()) {
            mmsPacket.write( mmsHeaders.encodeHeader("X-Mms-Read-Report",  0 )); //WAP spec uses 0 for TRUE
        }

        // The content is wrapped as multipart if needed, and its type is converted to the WSP form
        // and encoded as the Content-Type value before the parts are written; this header must
        // stay last.
        MultipartMimeContent content = wrapContentAsMultipartIfRequired(message);
        String wspEncodedType = WspMultipartEncoding.getWspEncodedType(content.getContentType());
        mmsPacket.write(new WspEncodedHeader(mmsHeaders, "Content-Type",  //WspEncodedHeader is just a pair
             contentTypes.getContentTypeEncoding(wspEncodedType)));
        WspMultipartEncoding.writeContent(mmsPacket, content);


    }

    public static ContentTypes getContentTypes() {
        return contentTypes;
    }

    public String getMessageId() {
        return message.getMessageId();
    }

    public MmsMessage getMessage() {
        return message;
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(super.toString()).append(" ::: ");
        sb.append("MmsRetrieveConfPacket");
        sb.append("{message=").append(message);
        sb.append(", messageId='").append(message.getMessageId()).append("'");
        sb.append("}");
        return sb.toString();
    }
}
