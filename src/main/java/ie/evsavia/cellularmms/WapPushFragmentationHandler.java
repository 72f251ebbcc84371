/*
 * Reassembles WAP push SMS messages that arrive in fragments and hands each complete payload to
 * the modem on a background thread. onReceivedWapPush reads the fragmentation data from the
 * message's user data header. Unfragmented messages go straight to processWapPush. Fragments are
 * grouped in messageFragments under a sender-and-reference key, kept ordered by sequence number
 * through FragmentComparator, and joined once the group holds the declared number of fragments.
 */
package ie.evsavia.cellularmms;

import EDU.oswego.cs.dl.util.concurrent.ThreadedExecutor;

import ie.evsavia.msg.BinaryMessage;
import ie.evsavia.sms.gsm.Fragmentation;
import ie.evsavia.sms.gsm.UserDataHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class WapPushFragmentationHandler {
  /**
   * Maps each SourceSeqPair to a TreeSet of the fragments received so far; a group's entry is
   * removed as soon as it is complete.
   */
  private Map messageFragments = new HashMap();
  private FragmentComparator comparator = new FragmentComparator();
  private MmsModem modem;
  Logger logger = Logger.getLogger(getClass());
  /**
   * ThreadedExecutor starts a new thread per task, so the modem's processing does not block the
   * caller delivering SMS messages.
   */
  private ThreadedExecutor messageProcessor = new ThreadedExecutor();

  public WapPushFragmentationHandler(MmsModem modem) {
    this.modem = modem;
  }

  public void onReceivedWapPush(BinaryMessage message) {
    String source = message.getSource().toString();
    Fragmentation fragmentation = getFragmentation(message);
    try {
      if (fragmentation == null) {
        processWapPush(message.getBytes());
      } else {
        int referenceNumber = fragmentation.getReferenceNumber();
        // The key combines sender and reference number, so equal reference numbers from different
        // senders stay in separate groups.
        processFragment(new SourceSeqPair(source, referenceNumber), message, fragmentation);
      }
    }
    catch (InterruptedException e) {
      logger.error("Error processing wap push SMS", e);
      // Restores the interrupt flag cleared by the InterruptedException so that code further up
      // can still see it.
      Thread.currentThread().interrupt();
    }
  }

  private void processWapPush(final byte[] bytes) throws InterruptedException {
    messageProcessor.execute(new Runnable() {
      public void run() {
        try {
          // Failures here are only logged, and the reassembled payload is then dropped.
          modem.processReassembledWapPushSms(bytes);
        }
        catch (MmsModemException e) {
          logger.error("Could not process message", e);
        }
        catch (TemporaryEventListenerException e) {
          logger.error("Could not process message", e);
        }
      }
    });
  }

  // Collects fragments per sender and reference number; once all have arrived they are
  // concatenated in sequence order and processed as a single WAP push.
  private void processFragment(SourceSeqPair pair, BinaryMessage message, Fragmentation fragmentation) throws InterruptedException {
    SortedSet set = (SortedSet) messageFragments.get(pair);
    if (set == null) {
      set = new TreeSet(comparator);
      messageFragments.put(pair, set);
    }
    // A fragment with an already stored sequence number compares equal and is not added. For
    // example, with a total of 3, receiving 1, 1 and 2 leaves the size at 2, so the group keeps
    // waiting.
    set.add(message);
    logger.debug("Got fragment for " + pair + ", " + fragmentation.getSequenceNumber() + " of "
                 + fragmentation.getNumberOfFragments() + ". Now have " + set.size() + " fragments.");
    // Completion is judged by count alone, against the total declared by the latest fragment.
    if (set.size() == fragmentation.getNumberOfFragments()) {
      logger.debug("Got final fragment for " + pair + ", " + fragmentation.getNumberOfFragments() + " frags in total");
      // Removing the entry first means a later fragment with the same key starts a fresh group.
      messageFragments.remove(pair);
      ByteArrayOutputStream stream;
      try {
        stream = new ByteArrayOutputStream();
        for (Iterator iterator = set.iterator(); iterator.hasNext();) {
          stream.write(((BinaryMessage) iterator.next()).getBytes());
        }

      }
      catch (IOException e) {
        // OutputStream.write(byte[]) declares IOException, so it is rethrown unchecked here.
        throw new RuntimeException(e.getMessage(), e);
      }
      processWapPush(stream.toByteArray());
    }
  }

  private static Fragmentation getFragmentation(BinaryMessage message) {
    UserDataHeader attribute = (UserDataHeader) message.getAttribute("sms.UserDataHeader");
    if (attribute == null) {
      return null;
    }
    return attribute.getFragmentation();
  }

  static class SourceSeqPair {
    private String source;
    private int refNo;

    public SourceSeqPair(String source, int refNo) {
      this.source = source;
      this.refNo = refNo;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof SourceSeqPair)) return false;

      SourceSeqPair pair = (SourceSeqPair) o;

      if (refNo != pair.refNo) return false;
      if (source != null ? !source.equals(pair.source) : pair.source != null) return false;

      return true;
    }

    public int hashCode() {
      // Combines the source hash and refNo; a null source contributes 0.
      return 29 * (source != null ? source.hashCode() : 0) + refNo;
    }

    public String toString() {
      return "SourceSeqPair{source='" + source + "'" + ", refNo=" + refNo + "}";
    }
  }

  static class FragmentComparator implements Comparator {
    public int compare(Object o, Object o1) {
      BinaryMessage message = (BinaryMessage) o;
      BinaryMessage message1 = (BinaryMessage) o1;
      Fragmentation fragmentation = getFragmentation(message);
      Fragmentation fragmentation1 = getFragmentation(message1);
      // Subtracting sequence numbers orders fragments in ascending sequence. For example, 2 - 3 =
      // -1, so fragment 2 sorts before fragment 3.
      return fragmentation.getSequenceNumber() - fragmentation1.getSequenceNumber();
    }
  }
}
