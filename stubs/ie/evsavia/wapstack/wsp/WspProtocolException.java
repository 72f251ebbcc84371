// Stand-in for the maker's WSP library, which no registry serves: a PDU that breaks the WSP or MMS encoding.
package ie.evsavia.wapstack.wsp;

import ie.evsavia.wapstack.WapStackException;

public class WspProtocolException extends WapStackException {
    public WspProtocolException(String message) {
        super(message);
    }

    public WspProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
