// Stand-in for the maker's WAP stack, which no registry serves: a server that refused this request.
package ie.evsavia.wapstack.wml;

public class RequestSpecificNetworkLayerException extends WmlBrowserNetworkLayerException {
    public RequestSpecificNetworkLayerException(String message) {
        super(message);
    }
}
