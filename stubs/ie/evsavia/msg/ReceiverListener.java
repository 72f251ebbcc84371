// Stand-in for the maker's messaging library, which no registry serves: told of each message, or of the failure that ends a Receiver.
package ie.evsavia.msg;

public interface ReceiverListener {
    /**
     * Gets a message with no exception, or an exception with no message once the receiver has failed.
     */
    boolean received(Receiver receiver, Exception e, Message message);
}
