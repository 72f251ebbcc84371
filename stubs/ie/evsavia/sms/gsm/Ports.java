// Stand-in for the maker's SMS library, which no registry serves: the application ports of an SMS.
package ie.evsavia.sms.gsm;

public class Ports {
    private final int src;
    private final int dest;

    /**
     * The two ports in the order the information element holds them: MmsModem reads the first as
     * getSrc(), 0x0B84 for a WAP push.
     */
    public Ports(int src, int dest) {
        this.src = src;
        this.dest = dest;
    }

    public int getSrc() {
        return src;
    }

    public int getDest() {
        return dest;
    }

    public String toString() {
        return "Ports{src=" + src + ", dest=" + dest + "}";
    }
}
