// Stand-in for the maker's messaging library, which no registry serves: a source of messages.
package ie.evsavia.msg;

public interface Receiver {
    void setReceiverListener(ReceiverListener listener);

    void close();
}
