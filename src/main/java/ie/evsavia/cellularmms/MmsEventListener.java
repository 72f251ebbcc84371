/*
 * Callback contract for MMS-related events: MMS messages, SMS, WAP push together with its
 * fragmentation, delivery reports, and connection failures. Every receive callback may throw
 * TemporaryEventListenerException, while onConnectionFailure declares no checked exception.
 */
package ie.evsavia.cellularmms;

import ie.evsavia.msg.BinaryMessage;
import ie.evsavia.msg.Message;
import ie.evsavia.sms.gsm.Fragmentation;

public interface MmsEventListener {

	public void onMessageReceived(MmsMessage message)
			throws TemporaryEventListenerException;

	public void onConnectionFailure(Exception excp);

	public void onSmsReceived(Message message)
			throws TemporaryEventListenerException;

	public void onReceivedWapPush(BinaryMessage wapPush,
			Fragmentation fragmentation) throws TemporaryEventListenerException;

	public void onDeliveryReceiptReceived(
			MmsDeliveryIndicationPacket deliveryReceipt)
			throws TemporaryEventListenerException;

}
