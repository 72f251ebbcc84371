/*
 * Wraps an outgoing MmsMessage as a send request of type 0x00, or rebuilds one from bytes through
 * readHeadersAndContent. writePacket writes, in order: the From token, the recipients, the
 * optional subject, class and priority, the delivery and expiry times, the report flags, and last
 * the Content-Type with the multipart body. This is the same order and last-header rule that the
 * reader expects.
 */
package ie.evsavia.cellularmms;

import ie.evsavia.vivato.message.MultipartMimeContent;
import ie.evsavia.wapstack.wsp.ContentTypes;
import ie.evsavia.wapstack.wsp.WspDecoder;
import ie.evsavia.wapstack.wsp.WspEncodedHeader;
import ie.evsavia.wapstack.wsp.WspEncoder;
import ie.evsavia.wapstack.wsp.WspMultipartEncoding;
import ie.evsavia.wapstack.wsp.WspProtocolException;

public class MmsSendRequestPacket extends MmsPacket {

    private MmsMessage message;
    /**
     * Hides the inherited contentTypes field; both fields come from ContentTypes.getInstance().
     */
    private static ContentTypes contentTypes = ContentTypes.getInstance();

    public MmsSendRequestPacket(String transactionId, MmsMessage message) {
        super(MESSAGE_TYPE_SEND_REQ, transactionId);
        this.message = message;
    }

    /**
     * Starts from a fresh MmsMessage, which readHeadersAndContent fills from the headers and body
     * left after the common headers.
     */
    public MmsSendRequestPacket(String transactionId, WspDecoder decoder) throws WspProtocolException {
        super(MESSAGE_TYPE_SEND_REQ, transactionId);
        message = new MmsMessage();
        readHeadersAndContent(decoder, transactionId, message);
    }


    /**
     * Unlike the retrieve confirmation, this writes no Message-ID or Date header; From always
     * carries the not-present token.
     */
    void writePacket(WspEncoder mmsPacket) {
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
        // Each time header is written only if an absolute date is set or the relative seconds are
        // non-zero, and the absolute date takes precedence.
        writeTimeHeader(mmsPacket, "X-Mms-Delivery-Time", message.getDeliveryTime(), message.getDeliveryTimeRelativeSeconds());
        writeTimeHeader(mmsPacket, "X-Mms-Expiry", message.getExpiryTime(), message.getExpiryTimeRelativeSeconds());

        if(message.isDeliveryReceiptRequested()) {
            mmsPacket.write( mmsHeaders.encodeHeader("X-Mms-Delivery-Report",  0 )); //WAP spec uses 0 for TRUE
        }
        if(message.isReadReceiptRequested()) {
            mmsPacket.write( mmsHeaders.encodeHeader("X-Mms-Read-Report",  0 )); //WAP spec uses 0 for TRUE
        }

        // Content-Type must stay the last header, because the reader treats every byte after it as
        // the body.
        MultipartMimeContent content = wrapContentAsMultipartIfRequired(message);
        String wspEncodedType = WspMultipartEncoding.getWspEncodedType(content.getContentType());
        mmsPacket.write(new WspEncodedHeader(mmsHeaders, "Content-Type",  //WspEncodedHeader is just a pair
             contentTypes.getContentTypeEncoding(wspEncodedType)));
        WspMultipartEncoding.writeContent(mmsPacket, content);


    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(super.toString()).append(" ::: ");
        sb.append("MmsSendRequestPacket");
        sb.append("{message=").append(message);
        sb.append("}");
        return sb.toString();
    }

}
