/*
 * Builds and parses binary MMS protocol data units whose headers are WSP encoded. encode writes
 * three common headers: the message type, then the transaction id if there is one, then the
 * version. It then calls writePacket so a subclass can add its own headers and body. decode reads
 * those same three headers in the same order and passes the rest of the decoder to the subclass
 * constructor chosen by the message type. Every header name and value goes through the shared
 * static mmsHeaders table. The other helpers convert priority, message class, status, booleans,
 * times and the From address between text and octet codes, and readHeadersAndContent fills an
 * MmsMessage from a header stream that ends in Content-Type.
 */
package ie.evsavia.cellularmms;

import ie.evsavia.vivato.message.MimeContent;
import ie.evsavia.vivato.message.MultipartMimeContent;
import ie.evsavia.vivato.message.SimpleMimeContent;
import ie.evsavia.wapstack.wsp.ContentTypes;
import ie.evsavia.wapstack.wsp.HeaderFieldNames;
import ie.evsavia.wapstack.wsp.WspDecoder;
import ie.evsavia.wapstack.wsp.WspEncodedHeader;
import ie.evsavia.wapstack.wsp.WspEncoder;
import ie.evsavia.wapstack.wsp.WspFieldValue;
import ie.evsavia.wapstack.wsp.WspHeaderDateValue;
import ie.evsavia.wapstack.wsp.WspMultipartEncoding;
import ie.evsavia.wapstack.wsp.WspProtocolException;

import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * decode also returns an instance of this base class for any message type it doesn't recognise,
 * holding only the type and the transaction id.
 */
public class MmsPacket {

    /**
     * Version octet that encode always writes; decode rejects any version header whose code
     * differs from it.
     */
    public static final int MMS_VERSION_CODE = 0x10;

    /**
     * Message type codes; each subclass passes its own code to the constructor, and decode
     * switches on these codes to pick the subclass.
     */
    public static final int MESSAGE_TYPE_SEND_REQ = 0x00;
    public static final int MESSAGE_TYPE_SEND_CONF = 0x01;
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x02;
    public static final int MESSAGE_TYPE_NOTIFICATION_RESP = 0x03;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF = 0x04;
    public static final int MESSAGE_TYPE_ACKNOWLEDGE_IND = 0x05;
    public static final int MESSAGE_TYPE_DELIVERY_IND = 0x06;

    public static final int RESPONSE_CODE_OK = 0;


    /**
     * First octet of a From value. 0x81 marks an absent address, which decodeFromAddress turns
     * into null; after any other octet, including 0x80, the address text follows.
     */
    public static final int FROM_ADDRESS_PRESENT_TOKEN = 0x80;
    public static final int FROM_ADDRESS_NOTPRESENT_TOKEN = 0x81;


    /**
     * First octet of a time value, written by writeTimeHeader and read by extractDate: 0x80 means
     * seconds since the epoch follow, 0x81 means seconds from now follow.
     */
    private static final int DATE_ABSOLUTE = 0x80;
    private static final int DATE_RELATIVE = 0x81;

    /**
     * Status names; decodeStatus and getStatus map the codes below to these names, and
     * getStatusOctet maps the names back to codes.
     */
    public static final String STATUS_EXPIRED = "Expired";
    public static final String STATUS_RETRIEVED = "Retrieved";
    public static final String STATUS_REJECTED = "Rejected";
    public static final String STATUS_DEFERRED = "Deferred";
    public static final String STATUS_UNRECOGNISED = "Unrecognised";
    public static final String STATUS_INDETERMINATE = "Indeterminate";
    public static final String STATUS_FORWARDED = "Forwarded";
    public static final String STATUS_UNREACHABLE = "Unreachable";

    public static final String MMS_CONTENTTYPE = "application/vnd.wap.mms-message";

    /**
     * Shared header table used to encode and decode every header name and value in this class and
     * its subclasses.
     */
    static HeaderFieldNames mmsHeaders = MmsEncodingHeaders.getMmsHeaders();

    /**
     * Fixed by the constructor; encode writes it as the first header and decode uses it to choose
     * the packet class.
     */
    protected int messageType;
    /**
     * May be null; encode then leaves out the transaction id header, and decode accepts a packet
     * that lacks it.
     */
    String transactionId;

    /**
     * Wire codes for the status names, 0x00 to 0x07, in the same order as the names above.
     */
    private static final int STATUS_EXPIRED_CODE = 0x00;
    private static final int STATUS_RETRIEVED_CODE = 0x01;
    private static final int STATUS_REJECTED_CODE = 0x02;
    private static final int STATUS_DEFERRED_CODE = 0x03;
    private static final int STATUS_UNRECOGNISED_CODE = 0x04;
    private static final int STATUS_INDETERMINATE_CODE = 0x05;
    private static final int STATUS_FORWARDED_CODE = 0x06;
    private static final int STATUS_UNREACHABLE_CODE = 0x07;

    protected static ContentTypes contentTypes = ContentTypes.getInstance();

    static Logger logger = Logger.getLogger(MmsRetrieveConfPacket.class);

    /**
     * Protected, so instances come from subclass constructors or from decode.
     */
    protected MmsPacket(int messageType, String transactionId)
    {
        this.messageType = messageType;
        this.transactionId = transactionId;
    }

    public String getContentType()
    {
        return MMS_CONTENTTYPE;
    }

    /**
     * The order matters: decode expects the message type first, then the optional transaction id,
     * then the version, so the headers that writePacket adds must come after all three.
     */
    public byte[] encode() {

        WspEncoder wspPacket = new WspEncoder();
        wspPacket.write(mmsHeaders.encodeHeader("X-Mms-Message-Type", messageType));
        if(transactionId != null)
            wspPacket.write(mmsHeaders.encodeHeader("X-Mms-Transaction-Id", transactionId));
        wspPacket.write(mmsHeaders.encodeHeader("X-Mms-MMS-Version", MMS_VERSION_CODE));

        writePacket(wspPacket);
        return wspPacket.getBytes();
    }

    /**
     * Hook for headers and body that depend on the message type; this base version adds nothing,
     * so a plain MmsPacket encodes to just the three common headers.
     */
    void writePacket(WspEncoder wspPacket) {
    }

    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }

    /**
     * Throws if the first header isn't the message type, if the version header doesn't follow the
     * optional transaction id, or if the version code isn't 0x10. A message type outside 0x00 to
     * 0x06 yields a base MmsPacket, and the remaining bytes are left unread.
     */
    public static MmsPacket decode(byte[] bytes) throws WspProtocolException {

        WspDecoder decoder = new WspDecoder(bytes);
        int messageType = readHeaderExpected(decoder, "X-Mms-Message-Type").getValue().getSpecialCode();

        String transactionId = null;
        WspEncodedHeader header = mmsHeaders.readHeader(decoder);
        // The transaction id is optional: if the second header is something else, that header is
        // kept and checked as the version header instead.
        if ("X-Mms-Transaction-Id".equals(header.getName())) {
            transactionId = header.getValue().getStringValue();
            header = mmsHeaders.readHeader(decoder);
        }
        if (!"X-Mms-MMS-Version".equals(header.getName())) {
            throw new WspProtocolException("Header should be \"X-Mms-MMS-Version\" but was " + header);
        }
        // A version value without a special code is accepted without being checked.
        Integer version = header.getValue().getSpecialCode();
        if ((version != null) && version != MMS_VERSION_CODE) {
            throw new WspProtocolException("X-Mms-MMS-Version should be 0x10, but is " + Integer.toHexString(version));
        }
        switch (messageType) {
            case MESSAGE_TYPE_SEND_REQ:
                return new MmsSendRequestPacket(transactionId, decoder);
            case MESSAGE_TYPE_SEND_CONF:
                return new MmsSendConfirmationRequestPacket(transactionId, decoder);
            case MESSAGE_TYPE_NOTIFICATION_IND:
                return new MmsNotificationIndicationPacket(transactionId, decoder);
            case MESSAGE_TYPE_NOTIFICATION_RESP:
                return new MmsNotificationResponsePacket(transactionId, decoder);
            case MESSAGE_TYPE_RETRIEVE_CONF:
                return new MmsRetrieveConfPacket(transactionId, decoder);
            // These two branches use only part of what was read: the acknowledge packet gets no
            // decoder, and the delivery indication gets no transaction id.
            case MESSAGE_TYPE_ACKNOWLEDGE_IND:
                return new MmsAcknowledgeIndicationPacket(transactionId);
            case MESSAGE_TYPE_DELIVERY_IND:
                return new MmsDeliveryIndicationPacket(decoder);
            default:
                return new MmsPacket(messageType,transactionId);
        }
    }

    /**
     * Reads exactly one header and throws unless its name equals fieldName exactly.
     */
    private static WspEncodedHeader readHeaderExpected(WspDecoder decoder, String fieldName) throws WspProtocolException {
        WspEncodedHeader header = mmsHeaders.readHeader(decoder);
        if(!fieldName.equals(header.getName())) {
            throw new WspProtocolException("Header should be \"" + fieldName + "\" but was " + header);
        }
        return header;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public int getMessageType()
    {
        return messageType;
    }


    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("MmsPacket");
        sb.append("{transactionId='").append(transactionId).append("'");
        sb.append("}");
        return sb.toString();
    }

    /**
     * When date is null and relativeSeconds is 0, nothing is written; when both are set, the
     * absolute date wins. For example, a date at 1,700,000,000,500 ms is written as 0x80 and then
     * 1,700,000,000 seconds, dropping the milliseconds. With no date and 3600 seconds, it writes
     * 0x81 and then 3600.
     */
    protected void writeTimeHeader(WspEncoder wspPacket, String name, Date date, long relativeSeconds) {
        if(date != null) {
            WspEncoder dateParamBuffer = new WspEncoder();
            dateParamBuffer.writeUint8(DATE_ABSOLUTE);
            dateParamBuffer.writeLongInteger(date.getTime() / 1000);
            wspPacket.write(mmsHeaders.encodeHeader(name, dateParamBuffer.getBytes()));
        } else if(relativeSeconds != 0) {
            WspEncoder dateParamBuffer = new WspEncoder();
            dateParamBuffer.writeUint8(DATE_RELATIVE);
            dateParamBuffer.writeLongInteger(relativeSeconds);
            wspPacket.write(mmsHeaders.encodeHeader(name, dateParamBuffer.getBytes()));
        }
    }

    /**
     * Returns null when the value carries no bytes; otherwise extractDate parses the token and the
     * seconds.
     */
    protected Date decodeTime(WspFieldValue fieldValue) throws WspProtocolException {
        if(fieldValue.getBytesValue() == null)
            return null;

        return extractDate(fieldValue.getBytesValue());
    }

    /**
     * A relative value is resolved against the clock at the moment of decoding, so 60 seconds
     * becomes now plus 60,000 ms; any token other than 0x80 or 0x81 gives null.
     */
    private Date extractDate( byte[] bytes) throws WspProtocolException {
        WspDecoder timeParamDecoder = new WspDecoder(bytes);
        Date date;
        int type = timeParamDecoder.readUint8();
        if(type == DATE_ABSOLUTE)
        {
            long seconds  = timeParamDecoder.readLongInteger();
            date = new Date(seconds * 1000L);

        } else if (type == DATE_RELATIVE) {
            long seconds = timeParamDecoder.readLongInteger();
            date = new Date((seconds * 1000L) + System.currentTimeMillis());
        } else {
            date = null;
        }
        return date;
    }

    /**
     * The match is case-sensitive; null or any unknown text falls back to Normal, 0x01.
     */
    protected byte getPriorityOctet(String priority) {

        if("Low".equals(priority))
            return 0x00;
        if("Normal".equals(priority))
            return 0x01;
        if("High".equals(priority))
            return 0x02;
        return 0x01; //Normal

    }

    /**
     * The match is case-sensitive; null or unknown text falls back to Personal, 0x00, which
     * decodeMessageClass maps back to Personal.
     */
    protected byte getMessageClassOctet(String messageClass) {
        if("Personal".equals(messageClass))
            return 0x00;
        if("Advertisement".equals(messageClass))
            return 0x01;
        if("Informational".equals(messageClass))
            return 0x02;
        if("Auto".equals(messageClass))
            return 0x03;
        return 0x00;
    }

    /**
     * A text value is returned as it is; codes 0 to 3 map to the four standard names, the inverse
     * of getMessageClassOctet. Any other code, or a value with neither text nor code, gives null.
     */
    protected static String decodeMessageClass( WspFieldValue messageClassField) {
        if(messageClassField.getStringValue() != null)
            return messageClassField.getStringValue();

        if(messageClassField.getSpecialCode() != null) {
            switch(messageClassField.getSpecialCode()) {
                case 0:
                    return "Personal";
                case 1:
                    return "Advertisement";
                case 2:
                    return "Informational";
                case 3:
                    return "Auto";
            }
        }
        return null;
    }

     /**
      * Text takes precedence over a code; codes 0x00 to 0x07 map to the status names, and any
      * other code gives null.
      */
     protected static String decodeStatus(WspFieldValue statusField) {
        if(statusField.getStringValue() != null)
            return statusField.getStringValue();

        if(statusField.getSpecialCode() != null) {
            switch(statusField.getSpecialCode()) {
                case STATUS_EXPIRED_CODE:
                    return STATUS_EXPIRED;
                case STATUS_RETRIEVED_CODE:
                    return STATUS_RETRIEVED;
                case STATUS_REJECTED_CODE:
                    return STATUS_REJECTED;
                case STATUS_DEFERRED_CODE:
                    return STATUS_DEFERRED;
                case STATUS_UNRECOGNISED_CODE:
                    return STATUS_UNRECOGNISED;
                case STATUS_INDETERMINATE_CODE:
                    return STATUS_INDETERMINATE;
                case STATUS_FORWARDED_CODE:
                    return STATUS_FORWARDED;
                case STATUS_UNREACHABLE_CODE:
                    return STATUS_UNREACHABLE;
            }
        }
        return null;
    }

    /**
     * Inverse of decodeStatus; null or unrecognised text is encoded as the Indeterminate code,
     * 0x05.
     */
    protected byte getStatusOctet(String status) {
        if (STATUS_EXPIRED.equals(status)) {
            return STATUS_EXPIRED_CODE;
        } else if (STATUS_RETRIEVED.equals(status)) {
            return STATUS_RETRIEVED_CODE;
        } else if (STATUS_REJECTED.equals(status)) {
            return STATUS_REJECTED_CODE;
        } else if (STATUS_DEFERRED.equals(status)) {
            return STATUS_DEFERRED_CODE;
        } else if (STATUS_UNRECOGNISED.equals(status)) {
            return STATUS_UNRECOGNISED_CODE;
        } else if (STATUS_INDETERMINATE.equals(status)) {
            return STATUS_INDETERMINATE_CODE;
        } else if (STATUS_FORWARDED.equals(status)) {
            return STATUS_FORWARDED_CODE;
        } else if (STATUS_UNREACHABLE.equals(status)) {
            return STATUS_UNREACHABLE_CODE;
        } else {
            //TODO: Consider other implications of defaulting to Indeterminate
            return STATUS_INDETERMINATE_CODE;
        }

    }

    /**
     * Same mapping as decodeStatus, offered as an instance method.
     */
    protected String getStatus(WspFieldValue value) {
        if(value.getStringValue() != null)
            return value.getStringValue();

        if(value.getSpecialCode() != null) {
            switch(value.getSpecialCode()) {
                case STATUS_EXPIRED_CODE:
                    return STATUS_EXPIRED;
                case STATUS_RETRIEVED_CODE:
                    return STATUS_RETRIEVED;
                case STATUS_REJECTED_CODE:
                    return STATUS_REJECTED;
                case STATUS_DEFERRED_CODE:
                    return STATUS_DEFERRED;
                case STATUS_UNRECOGNISED_CODE:
                    return STATUS_UNRECOGNISED;
                case STATUS_INDETERMINATE_CODE:
                    return STATUS_INDETERMINATE;
                case STATUS_FORWARDED_CODE:
                    return STATUS_FORWARDED;
                case STATUS_UNREACHABLE_CODE:
                    return STATUS_UNREACHABLE;
            }
        }
        return null;
    }


    /**
     * Text is returned as it is; codes 0, 1 and 2 give Low, Normal and High, the inverse of
     * getPriorityOctet, and any other code gives null.
     */
    static String decodePriority(WspFieldValue priorityField) {
        if(priorityField.getStringValue() != null)
            return priorityField.getStringValue();

        if(priorityField.getSpecialCode() != null) {
            switch(priorityField.getSpecialCode()) {
                case 0:
                    return "Low";
                case 1:
                    return "Normal";
                case 2:
                    return "High";
            }
        }
        return null;
    }

    /**
     * The value's bytes start with a token octet; unless that octet is the not-present token 0x81,
     * the rest is read as a text string.
     */
    protected static String decodeFromAddress(WspFieldValue fromField) throws WspProtocolException {
        byte[] bytes = fromField.getBytesValue();
        WspDecoder decoder = new WspDecoder(bytes);
        int type = decoder.readUint8();
        if(type != FROM_ADDRESS_NOTPRESENT_TOKEN) {
            return decoder.readTextString();
        }
        return null;
    }

    /**
     * A missing code or any non-zero code counts as false, so only a code of 0 turns a report
     * request on.
     */
    protected static boolean decodeBoolean(WspFieldValue value) {
        Integer code = value.getSpecialCode();
        if(code == null)
            return false;
        else
            return code == 0; //WAP spec uses 0 for TRUE
    }

    /**
     * Writes one header per address, in the collection's iteration order; an empty collection
     * writes nothing.
     */
    protected static void writeAddresses(WspEncoder mmsPacket, Collection<String> addresses, String fieldName) {
        for(String address : addresses) {
            mmsPacket.write(mmsHeaders.encodeHeader(fieldName, address));
        }
    }

    /**
     * Multipart content is returned unchanged; any other content becomes the only part of a new
     * multipart/mixed container, so the writers always emit a multipart body.
     */
    protected static MultipartMimeContent wrapContentAsMultipartIfRequired(MmsMessage message) {
        MimeContent content = message.getContent();
        MultipartMimeContent multipartContent;
        if(content instanceof MultipartMimeContent) {
            multipartContent = (MultipartMimeContent) content;
        } else {
            multipartContent = new MultipartMimeContent("multipart/mixed");
            multipartContent.addPart(content);
        }
        return multipartContent;
    }

    /**
     * Fills the message from headers in any order until Content-Type, which must come last.
     * Repeated single-valued headers overwrite earlier ones, each To, Cc or Bcc adds a recipient,
     * and unrecognised headers are logged and skipped.
     */
    protected static void readHeadersAndContent(WspDecoder decoder, String transactionId, MmsMessage message) throws WspProtocolException {
        // Both stay null unless a Content-Type header is reached; in that case the message is left
        // without content.
        byte[] contentBytes = null;
        String contentType = null;
        while (!decoder.isAtEndOfStream()) {
            WspEncodedHeader header = mmsHeaders.readHeader(decoder);
            String headerName = header.getName();
            WspFieldValue value = header.getValue();
            if ("Message-ID".equals(headerName)) {
                message.setMessageId(value.getStringValue());
            } else if ("Date".equals(headerName)) {
                // Relies on the header table returning a WspHeaderDateValue for Date; any other
                // header object causes a ClassCastException here.
                message.setDate(((WspHeaderDateValue) header).getDate());
            } else if ("From".equals(headerName)) {
                message.setFromAddress(decodeFromAddress(value));
            } else if ("To".equals(headerName)) {
                message.addRecipientTo(value.getStringValue());
            } else if ("Cc".equals(headerName)) {
                message.addRecipientCc(value.getStringValue());
            } else if ("Bcc".equals(headerName)) {
                message.addRecipientBcc(value.getStringValue());
            } else if ("Subject".equals(headerName)) {
                message.setSubject(value.getStringValue());
            } else if ("X-Mms-Message-Class".equals(headerName)) {
                message.setMessageClass(decodeMessageClass(value));
            } else if ("X-Mms-Priority".equals(headerName)) {
                message.setPriority(decodePriority(value));
            } else if ("X-Mms-Delivery-Report".equals(headerName)) {
                message.setDeliveryReceiptRequested(decodeBoolean(value));
            } else if ("X-Mms-Read-Report".equals(headerName)) {
                message.setReadReceiptRequested(decodeBoolean(value));
            } else if ("Content-Type".equals(headerName)) {
                // The content type header is last; everything after it is the body
                contentBytes = decoder.readOctets(decoder.getNumberBytesRemaining());
                // Once the body has been taken the decoder is at its end, so the break leaves the
                // loop.
                contentType = ContentTypes.getInstance().lookupContentType(value);
                break;
            } else {
                logger.debug("Unexpected header: " + headerName + ": " + value);
            }
        }

        //TODO: Log warning and skip over if can't decode
        if(contentBytes != null) {
            MimeContent content;
            // Types starting with application/vnd.wap.multipart are split into parts by
            // WspMultipartEncoding; any other type becomes a single SimpleMimeContent built with
            // the transaction id.
            if(contentType.startsWith("application/vnd.wap.multipart")) {
                content = WspMultipartEncoding.decode(transactionId, contentType, contentBytes);
            } else {
                content = new SimpleMimeContent(transactionId, contentType, contentBytes);
            }
            message.setContent(content);
        }
    }

}
