// Stand-in for the maker's message library, which no registry serves: MIME content of some type.
package ie.evsavia.vivato.message;

import java.io.Serializable;

public abstract class MimeContent implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String contentType;

    protected MimeContent(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
