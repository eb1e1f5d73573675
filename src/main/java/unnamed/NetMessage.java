package unnamed;

/**
 * A single network message record: a bag of fields plus a few flags.
 */
public final class NetMessage {

    /** Listener attached to this message. */
    public ResponseListener callback;

    /** A generic type code. */
    public int type;

    /** Name/identifier of this message. */
    public String name;

    public String method;

    public String key;

    public int size;

    /** Payload bytes associated with the message. */
    public byte[] payload;

    public boolean handled;

    public String packingMask;

    /** Id of the page this message belongs to. */
    public String pageName;

    public boolean flag;

    public boolean complete;

    public String contentType;

    public String contentEncoding;

    public boolean cached;

    public int statusCode;

    public String location;

    /**
     * Stores only the first seven fields; payload, handled, statusCode and the rest keep their
     * defaults (null, false, zero) until assigned.
     */
    public NetMessage(int type, String name, String method, String key, int size, ResponseListener callback, boolean flag) {
        this.type = type;
        this.name = name;
        this.method = method;
        this.key = key;
        this.size = size;
        this.callback = callback;
        this.flag = flag;
    }
}
