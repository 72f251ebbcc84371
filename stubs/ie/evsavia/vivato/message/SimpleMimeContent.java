// Stand-in for the maker's message library, which no registry serves: one part's bytes under its content type.
package ie.evsavia.vivato.message;

public class SimpleMimeContent extends MimeContent {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final byte[] data;

    public SimpleMimeContent(String id, String contentType, byte[] data) {
        super(contentType);
        this.id = id;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getDataLength() {
        return data.length;
    }

    public String toString() {
        return "SimpleMimeContent{id='" + id + "', contentType='" + getContentType() + "', " + data.length + " bytes}";
    }
}
