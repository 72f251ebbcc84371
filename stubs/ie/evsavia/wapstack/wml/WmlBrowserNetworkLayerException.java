// Stand-in for the maker's WAP stack, which no registry serves: a request that could not reach its server.
package ie.evsavia.wapstack.wml;

public class WmlBrowserNetworkLayerException extends Exception {
    public WmlBrowserNetworkLayerException(String message) {
        super(message);
    }

    public WmlBrowserNetworkLayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
