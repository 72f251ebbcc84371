// Stand-in for the maker's messaging library, which no registry serves: a received message, its sender, text and attributes.
package ie.evsavia.msg;

import java.util.HashMap;
import java.util.Map;

public class Message {
    private final String source;
    private final String text;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public Message(String source, String text) {
        this.source = source;
        this.text = text;
    }

    public String getSource() {
        return source;
    }

    public String getText() {
        return text;
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public String toString() {
        return getClass().getSimpleName() + "{source='" + source + "', text='" + text + "', attributes=" + attributes + "}";
    }
}
