// Stand-in for the maker's message library, which no registry serves: parts under a multipart content type.
package ie.evsavia.vivato.message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultipartMimeContent extends MimeContent {
    private static final long serialVersionUID = 1L;
    private final List parts = new ArrayList();

    public MultipartMimeContent(String contentType) {
        super(contentType);
    }

    public void addPart(MimeContent part) {
        parts.add(part);
    }

    public Iterator iterateParts() {
        return parts.iterator();
    }

    public String toString() {
        return "MultipartMimeContent{contentType='" + getContentType() + "', parts=" + parts + "}";
    }
}
