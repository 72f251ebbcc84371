/*
 * Holds one shared table that maps MMS header names to numeric codes and marks some names as
 * date-encoded. The static initializer fills the table once, when the class loads, and
 * getMmsHeaders hands out that same table to every caller.
 */
package ie.evsavia.cellularmms;

import ie.evsavia.wapstack.wsp.HeaderFieldNames;

public class MmsEncodingHeaders {

	
	/**
	 * A single static instance, so any change a caller makes through the getter is seen by every
	 * other user of the table.
	 */
	private static HeaderFieldNames mmsHeaders = new HeaderFieldNames();

	static {
		// Codes run consecutively from 0 to 51, one per name. Each number is given explicitly, so
		// reordering these lines does not change a mapping, but editing a number does.
		mmsHeaders.addCode("Accept", 0);
		mmsHeaders.addCode("Bcc", 1);
		mmsHeaders.addCode("Cc", 2);
		mmsHeaders.addCode("X-Mms-Content-Location", 3);
		mmsHeaders.addCode("Content-Type", 4);
		mmsHeaders.addCode("Date", 5);
		mmsHeaders.addCode("X-Mms-Delivery-Report", 6);
		mmsHeaders.addCode("X-Mms-Delivery-Time", 7);
		mmsHeaders.addCode("X-Mms-Expiry", 8);
		mmsHeaders.addCode("From", 9);
		mmsHeaders.addCode("X-Mms-Message-Class", 10);
		mmsHeaders.addCode("Message-ID", 11);
		mmsHeaders.addCode("X-Mms-Message-Type", 12);
		mmsHeaders.addCode("X-Mms-MMS-Version", 13);
		mmsHeaders.addCode("X-Mms-Message-Size", 14);
		mmsHeaders.addCode("X-Mms-Priority", 15);
		mmsHeaders.addCode("X-Mms-Read-Report", 16);
		mmsHeaders.addCode("X-Mms-Report-Allowed", 17);
		mmsHeaders.addCode("X-Mms-Response-Status", 18);
		mmsHeaders.addCode("X-Mms-Response-Text", 19);
		mmsHeaders.addCode("X-Mms-Sender-Visibility", 20);
		mmsHeaders.addCode("X-Mms-Status", 21);
		mmsHeaders.addCode("Subject", 22);
		mmsHeaders.addCode("To", 23);
		mmsHeaders.addCode("X-Mms-Transaction-Id", 24);
		mmsHeaders.addCode("X-Mms-Retrieve-Status", 25);
		mmsHeaders.addCode("X-Mms-Retrieve-Text", 26);
		mmsHeaders.addCode("X-Mms-Read-Status", 27);
		mmsHeaders.addCode("X-Mms-Reply-Charging", 28);
		mmsHeaders.addCode("X-Mms-Reply-Charging-Deadline", 29);
		mmsHeaders.addCode("X-Mms-Reply-Charging-ID", 30);
		mmsHeaders.addCode("X-Mms-Reply-Charging-Size", 31);
		mmsHeaders.addCode("X-Mms-Previously-Sent-By", 32);
		mmsHeaders.addCode("X-Mms-Previously-Sent-Date", 33);
		mmsHeaders.addCode("X-Mms-Store", 34);
		mmsHeaders.addCode("X-Mms-MM-State", 35);
		mmsHeaders.addCode("X-Mms-MM-Flags", 36);
		mmsHeaders.addCode("X-Mms-Store-Status", 37);
		mmsHeaders.addCode("X-Mms-Store-Status-Text", 38);
		mmsHeaders.addCode("X-Mms-Stored", 39);
		mmsHeaders.addCode("X-Mms-Attributes", 40);
		mmsHeaders.addCode("X-Mms-Totals", 41);
		mmsHeaders.addCode("X-Mms-Mbox-Totals", 42);
		mmsHeaders.addCode("X-Mms-Quotas", 43);
		mmsHeaders.addCode("X-Mms-Mbox-Quotas", 44);
		mmsHeaders.addCode("X-Mms-Message-Count", 45);
		mmsHeaders.addCode("Content", 46);
		mmsHeaders.addCode("X-Mms-Start", 47);
		mmsHeaders.addCode("Additional-headers", 48);
		mmsHeaders.addCode("X-Mms-Distribution-Indicator", 49);
		mmsHeaders.addCode("X-Mms-Element-Descriptor", 50);
		mmsHeaders.addCode("X-Mms-Limit", 51);
		// Tags three names with the "date" encoding. If-Unmodified-Since is given an encoding here
		// without a code in this table.
		mmsHeaders.setEncoding("Date", "date");
		mmsHeaders.setEncoding("X-Mms-Previously-Sent-Date", "date");
		mmsHeaders.setEncoding("If-Unmodified-Since", "date");
		
		
	}
	
	/**
	 * Returns the shared instance itself, not a copy.
	 */
	public static HeaderFieldNames getMmsHeaders() {
		return mmsHeaders;
	}
}
