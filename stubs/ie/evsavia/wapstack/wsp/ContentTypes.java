// Stand-in for the maker's WSP library, which no registry serves: WSP's well-known content types (WAP-230 table 40).
package ie.evsavia.wapstack.wsp;

import java.util.Arrays;
import java.util.List;

public class ContentTypes {
    private static final ContentTypes instance = new ContentTypes();

    /**
     * Each type stands at the index of its code.
     */
    private static final List<String> WELL_KNOWN = Arrays.asList(
            "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml", "text/x-vCalendar",
            "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript", "text/vnd.wap.wta-event",
            "multipart/*", "multipart/mixed", "multipart/form-data", "multipart/byteranges",
            "multipart/alternative", "application/*", "application/java-vm",
            "application/x-www-form-urlencoded", "application/x-hdmlc", "application/vnd.wap.wmlc",
            "application/vnd.wap.wmlscriptc", "application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof",
            "application/vnd.wap.wtls-ca-certificate", "application/vnd.wap.wtls-user-certificate",
            "application/x-x509-ca-cert", "application/x-x509-user-cert", "image/*", "image/gif",
            "image/jpeg", "image/tiff", "image/png", "image/vnd.wap.wbmp", "application/vnd.wap.multipart.*",
            "application/vnd.wap.multipart.mixed", "application/vnd.wap.multipart.form-data",
            "application/vnd.wap.multipart.byteranges", "application/vnd.wap.multipart.alternative",
            "application/xml", "text/xml", "application/vnd.wap.wbxml", "application/x-x968-cross-cert",
            "application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
            "application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc", "text/vnd.wap.co",
            "application/vnd.wap.coc", "application/vnd.wap.multipart.related", "application/vnd.wap.sia",
            "text/vnd.wap.connectivity-xml", "application/vnd.wap.connectivity-wbxml",
            "application/pkcs7-mime", "application/vnd.wap.hashed-certificate",
            "application/vnd.wap.signed-certificate", "application/vnd.wap.cert-response",
            "application/xhtml+xml", "application/wml+xml", "text/css", "application/vnd.wap.mms-message");

    public static ContentTypes getInstance() {
        return instance;
    }

    /**
     * The media type of a Content-type-value: a well-known code, a text, or the general form (a
     * Value-length, the media type as a code or a text, then parameters, which are passed over).
     */
    public String lookupContentType(WspFieldValue value) throws WspProtocolException {
        Integer code = value.getSpecialCode();
        if (code != null) {
            return lookup(code);
        }
        if (value.getStringValue() != null) {
            return value.getStringValue();
        }
        WspDecoder media = new WspDecoder(value.getBytesValue());
        int first = media.peekUint8();
        if (first >= 0x80) {
            return lookup(media.readUint8() & 0x7F);
        }
        return first <= 30 ? lookup(media.readLongInteger()) : media.readTextString();
    }

    /**
     * The well-known code as a Short-integer, else the type as text.
     */
    public WspFieldValue getContentTypeEncoding(String contentType) {
        int code = WELL_KNOWN.indexOf(contentType);
        WspEncoder encoder = new WspEncoder();
        if (code >= 0) {
            encoder.writeUint8(0x80 | code);
        } else {
            encoder.writeTextString(contentType);
        }
        return new WspFieldValue(encoder.getBytes());
    }

    private static String lookup(long code) throws WspProtocolException {
        if (code >= WELL_KNOWN.size()) {
            throw new WspProtocolException("Unknown well-known content type 0x" + Long.toHexString(code));
        }
        return WELL_KNOWN.get((int) code);
    }
}
