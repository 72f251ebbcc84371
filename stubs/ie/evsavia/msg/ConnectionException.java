// Stand-in for the maker's messaging library, which no registry serves: a connection that failed or ended.
package ie.evsavia.msg;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
