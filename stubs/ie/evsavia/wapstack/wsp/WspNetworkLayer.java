/*
 * Stand-in for the maker's WSP network layer, which no registry serves. WTP and the WSP gateway are
 * not rebuilt: a request goes to its server over HTTP with the JDK, the WAP 2.0 path, under the
 * configured user agent.
 */
package ie.evsavia.wapstack.wsp;

import ie.evsavia.wapstack.wml.RequestSpecificNetworkLayerException;
import ie.evsavia.wapstack.wml.WmlBrowserNetworkLayerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WspNetworkLayer {
    private final String userAgent;

    public WspNetworkLayer(String userAgent) {
        this.userAgent = userAgent;
    }

    public WspReplyPacket doGet(URL url) throws WmlBrowserNetworkLayerException {
        return request(url, null, null);
    }

    public WspReplyPacket doPost(URL url, String contentType, byte[] bytes) throws WmlBrowserNetworkLayerException {
        return request(url, contentType, bytes);
    }

    /**
     * A status other than 2xx throws RequestSpecificNetworkLayerException; a connection that fails,
     * WmlBrowserNetworkLayerException.
     */
    private WspReplyPacket request(URL url, String contentType, byte[] body) throws WmlBrowserNetworkLayerException {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new RequestSpecificNetworkLayerException(url + " answered " + status + " " + connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream()) {
                return new WspReplyPacket(in.readAllBytes());
            }
        } catch (IOException e) {
            throw new WmlBrowserNetworkLayerException(url + ": " + e, e);
        }
    }
}
