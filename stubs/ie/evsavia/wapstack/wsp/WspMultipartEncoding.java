// Stand-in for the maker's WSP library, which no registry serves: the WSP multipart body (WAP-230 8.5).
package ie.evsavia.wapstack.wsp;

import ie.evsavia.vivato.message.MimeContent;
import ie.evsavia.vivato.message.MultipartMimeContent;
import ie.evsavia.vivato.message.SimpleMimeContent;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class WspMultipartEncoding {
    private static final String WAP_MULTIPART = "application/vnd.wap.multipart";
    private static final List<String> MAPPED = Arrays.asList("multipart/mixed", "multipart/related", "multipart/alternative");

    /**
     * multipart/mixed, /related and /alternative become their application/vnd.wap.multipart names;
     * other types stay as they are.
     */
    public static String getWspEncodedType(String contentType) {
        return MAPPED.contains(contentType) ? "application/vnd.wap." + contentType.replace('/', '.') : contentType;
    }

    /**
     * A Uintvar count of parts, then for each: a Uintvar length of its content type and headers, a
     * Uintvar length of its data, the content type, the data. A nested multipart is written as the
     * data of its part.
     */
    public static void writeContent(WspEncoder encoder, MultipartMimeContent content) {
        WspEncoder parts = new WspEncoder();
        int count = 0;
        for (Iterator i = content.iterateParts(); i.hasNext(); count++) {
            MimeContent part = (MimeContent) i.next();
            byte[] data;
            if (part instanceof MultipartMimeContent) {
                WspEncoder nested = new WspEncoder();
                writeContent(nested, (MultipartMimeContent) part);
                data = nested.getBytes();
            } else {
                data = ((SimpleMimeContent) part).getData();
            }
            byte[] headers = ContentTypes.getInstance().getContentTypeEncoding(getWspEncodedType(part.getContentType())).getBytes();
            parts.writeUintvar(headers.length);
            parts.writeUintvar(data.length);
            parts.write(headers);
            parts.write(data);
        }
        encoder.writeUintvar(count);
        encoder.write(parts.getBytes());
    }

    /**
     * Reads a body that writeContent wrote; part headers after the content type are passed over.
     */
    public static MimeContent decode(String id, String contentType, byte[] bytes) throws WspProtocolException {
        WspDecoder decoder = new WspDecoder(bytes);
        MultipartMimeContent multipart = new MultipartMimeContent(contentType);
        for (long count = decoder.readUintvar(); count > 0; count--) {
            int headersLength = (int) decoder.readUintvar();
            int dataLength = (int) decoder.readUintvar();
            WspDecoder headers = new WspDecoder(decoder.readOctets(headersLength));
            String type = ContentTypes.getInstance().lookupContentType(headers.readFieldValue());
            byte[] data = decoder.readOctets(dataLength);
            multipart.addPart(type.startsWith(WAP_MULTIPART) ? decode(id, type, data) : new SimpleMimeContent(id, type, data));
        }
        return multipart;
    }
}
