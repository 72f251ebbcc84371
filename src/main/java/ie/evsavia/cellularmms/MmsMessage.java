/*
 * Serializable holder for an outgoing or received MMS message. It carries the MIME content plus
 * header values: sender, the To, Cc and Bcc lists, class, priority, receipt flags, and delivery
 * and expiry times given either as absolute dates or as relative seconds. Recipient lists start
 * empty and grow only through the add methods. getMessageSize walks the content tree and totals
 * the data lengths.
 */
package ie.evsavia.cellularmms;

import ie.evsavia.vivato.message.MimeContent;
import ie.evsavia.vivato.message.MultipartMimeContent;
import ie.evsavia.vivato.message.SimpleMimeContent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class MmsMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * May be null, as after the no-argument constructor; getMessageSize then returns 0.
	 */
	private MimeContent content;

	// MMS headers
	private String subject;
	private String fromAddress;
	/**
	 * The recipient lists are raw, untyped collections. Their getters return the live lists, so
	 * adding to or clearing a returned list changes the message.
	 */
	private Collection toAddresses = new ArrayList();
	private Collection ccAddresses = new ArrayList();
	private Collection bccAddresses = new ArrayList();
	private String messageClass;
	private String messageId;
	/**
	 * The class and priority constants are only offered values; setMessageClass and setPriority
	 * store any string, including null.
	 */
	public static final String MESSAGECLASS_PERSONAL = "Personal";
	public static final String MESSAGECLASS_INFORMATIONAL = "Informational";
	public static final String MESSAGECLASS_ADVERTISEMENT = "Advertisement";
	public static final String MESSAGECLASS_AUTO = "Auto";
	private String priority;
	public static final String PRIORITY_NORMAL = "Normal";
	public static final String PRIORITY_HIGH = "High";
	public static final String PRIORITY_LOW = "Low";
	private boolean deliveryReceiptRequested;
	private boolean readReceiptRequested;
	private Date deliveryTime;
	/**
	 * Defaults to 0. Nothing links it to deliveryTime, so both the absolute and the relative form
	 * can be set at once. The same holds for the expiry pair.
	 */
	private long deliveryTimeRelativeSeconds;
	private Date expiryTime;
	private long expiryTimeRelativeSeconds;
	private Date date;

	/**
	 * Puts the single recipient into the To list; Cc and Bcc stay empty.
	 */
	public MmsMessage(String recipient, MimeContent content) {
		addRecipientTo(recipient);
		this.content = content;
	}

	public MmsMessage() {
	}

	public MimeContent getContent() {
		return content;
	}

	public String getSubject() {
		return subject;
	}

	public Collection getToAddresses() {
		return toAddresses;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public Collection getCcAddresses() {
		return ccAddresses;
	}

	public Collection getBccAddresses() {
		return bccAddresses;
	}

	public void setContent(MimeContent content) {
		this.content = content;
	}

	/**
	 * Duplicates and null are appended as given, since the list is an ArrayList with no checks.
	 */
	public void addRecipientTo(String address) {
		toAddresses.add(address);
	}

	public void addRecipientCc(String address) {
		ccAddresses.add(address);
	}

	public void addRecipientBcc(String address) {
		bccAddresses.add(address);
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getMessageClass() {
		return messageClass;
	}

	public void setMessageClass(String messageClass) {
		this.messageClass = messageClass;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public boolean isDeliveryReceiptRequested() {
		return deliveryReceiptRequested;
	}

	public void setDeliveryReceiptRequested(boolean deliveryReceiptRequested) {
		this.deliveryReceiptRequested = deliveryReceiptRequested;
	}

	public boolean isReadReceiptRequested() {
		return readReceiptRequested;
	}

	public void setReadReceiptRequested(boolean readReceiptRequested) {
		this.readReceiptRequested = readReceiptRequested;
	}

	public Date getDeliveryTime() {
		return deliveryTime;
	}

	public void setDeliveryTime(Date deliveryTime) {
		this.deliveryTime = deliveryTime;
	}

	public long getDeliveryTimeRelativeSeconds() {
		return deliveryTimeRelativeSeconds;
	}

	public void setDeliveryTimeRelativeSeconds(long deliveryTimeRelativeSeconds) {
		this.deliveryTimeRelativeSeconds = deliveryTimeRelativeSeconds;
	}

	public Date getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(Date expiryTime) {
		this.expiryTime = expiryTime;
	}

	public long getExpiryTimeRelativeSeconds() {
		return expiryTimeRelativeSeconds;
	}

	public void setExpiryTimeRelativeSeconds(long expiryTimeRelativeSeconds) {
		this.expiryTimeRelativeSeconds = expiryTimeRelativeSeconds;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String toString() {
		// Content is rendered through its own toString, so large content makes this string large.
		return "MmsMessage{" + "subject='" + subject + "'" + ", fromAddress='" + fromAddress + "'" + ", toAddresses=" + toAddresses + ", ccAddresses=" + ccAddresses + ", bccAddresses=" + bccAddresses + ", messageClass='" + messageClass + "'" + ", messageId='" + messageId + "'" + ", priority='" + priority + "'" + ", deliveryReceiptRequested=" + deliveryReceiptRequested + ", readReceiptRequested=" + readReceiptRequested + ", deliveryTime=" + deliveryTime + ", deliveryTimeRelativeSeconds=" + deliveryTimeRelativeSeconds + ", expiryTime=" + expiryTime + ", expiryTimeRelativeSeconds=" + expiryTimeRelativeSeconds + ", date='" + date + "'" + ", content=" + content + "}";
	}

	public Date getDate() {
		return date;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * Counts only the raw data lengths of the content leaves. Headers and multipart boundaries add
	 * nothing.
	 */
	public int getMessageSize() {
		return getContentSize(content);
	}

	/**
	 * Recurses through the content tree: a simple part gives its data length, a multipart gives
	 * the sum of its parts, and anything else, including null, gives 0 because instanceof is
	 * false. For example, a multipart holding a 100-byte part and a nested multipart of 20 and 30
	 * bytes totals 150.
	 */
	private int getContentSize(MimeContent content) {
		if (content instanceof SimpleMimeContent) {
			return ((SimpleMimeContent) content).getDataLength();
		} else if (content instanceof MultipartMimeContent) {
			int size = 0;
			Iterator parts = ((MultipartMimeContent) content).iterateParts();
			while (parts.hasNext()) {
				// Each part is cast to MimeContent, so a part of any other type would throw a
				// ClassCastException here.
				size += getContentSize((MimeContent) parts.next());
			}
			return size;
		} else
			return 0;
	}
}
