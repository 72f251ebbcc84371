/*
 * A checked throwable with an optional message and cause; it extends Throwable directly, so a
 * handler that catches Exception doesn't catch it.
 */
package ie.evsavia.cellularmms;

public class TemporaryEventListenerException extends Throwable {

    public TemporaryEventListenerException() {
    }

    public TemporaryEventListenerException(String message) {
        super(message);
    }

    public TemporaryEventListenerException(Throwable cause) {
        super(cause);
    }

    public TemporaryEventListenerException(String message, Throwable cause) {
        super(message, cause);
    }
}
