// Stand-in for the maker's WSP library, which no registry serves: a header whose value is a Date-value.
package ie.evsavia.wapstack.wsp;

import ie.evsavia.wapstack.util.ByteUtils;

import java.util.Date;

public class WspHeaderDateValue extends WspEncodedHeader {
    public WspHeaderDateValue(HeaderFieldNames names, String name, WspFieldValue value) {
        super(names, name, value);
    }

    /**
     * A Date-value is a Long-integer of seconds since 1970.
     */
    public Date getDate() {
        return new Date(ByteUtils.extractInteger(getValue().getBytesValue()) * 1000L);
    }
}
