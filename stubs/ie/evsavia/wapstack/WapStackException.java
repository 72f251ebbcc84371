// Stand-in for the maker's WAP stack library, which no registry serves: a failure of the stack.
package ie.evsavia.wapstack;

public class WapStackException extends Exception {
    public WapStackException(String message) {
        super(message);
    }

    public WapStackException(String message, Throwable cause) {
        super(message, cause);
    }
}
