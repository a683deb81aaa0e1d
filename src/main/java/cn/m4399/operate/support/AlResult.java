/*
 * Carries the outcome that the SDK's asynchronous calls hand to a ResultCallback. The private
 * constructor is the only place the five fields are set. The public constructors fill either a
 * message text or a resource id and leave the other null or 0. The copy constructors keep a status
 * while changing the data type, so one layer's outcome can be passed on to a callback of another
 * type.
 */
package cn.m4399.operate.support;

/**
 * An outcome: a code, whether it succeeded, a message and the data it carries. The message is a
 * string or a string resource, read through ResourceUtils only when asked for.
 */
public class AlResult<T> {
    public static final int CODE_OK = 0;
    public static final int CODE_BAD = 1;
    /** The request never got an answer: no connection, a timeout, a refused host. */
    public static final int CODE_NETWORK_ERROR = 2;

    /**
     * Shared results that carry no data; none of their fields can change.
     */
    public static final AlResult<Void> OK = new AlResult<>(CODE_OK, true, "OK");
    public static final AlResult<Void> BAD = new AlResult<>(CODE_BAD, false, "BAD");

    private final int code;
    private final boolean success;
    private final String message;
    private final int messageRes;
    private final T data;

    private AlResult(int code, boolean success, String message, int messageRes, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.messageRes = messageRes;
        this.data = data;
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, 0, null);
    }

    public AlResult(int code, boolean success, int messageRes) {
        this(code, success, null, messageRes, null);
    }

    public AlResult(int code, boolean success, String message, T data) {
        this(code, success, message, 0, data);
    }

    public AlResult(int code, boolean success, int messageRes, T data) {
        this(code, success, null, messageRes, data);
    }

    /** The same status with no data, re-typed for another callback. */
    public AlResult(AlResult<?> status) {
        this(status, null);
    }

    /** The same status carrying new data. */
    public AlResult(AlResult<?> status, T data) {
        // Copies the stored text and id rather than calling message(), so a resource message stays
        // unresolved until someone asks for it.
        this(status.code, status.success, status.message, status.messageRes, data);
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        // A non-zero resource id wins over the text and is read again on every call, so AppContext
        // must be set by then; an id of 0 means there is no resource.
        return messageRes != 0 ? ResourceUtils.getStringById(messageRes) : message;
    }

    public T data() {
        return data;
    }

    public boolean isNetworkError() {
        return code == CODE_NETWORK_ERROR;
    }

    @Override
    public String toString() {
        return "AlResult{code=" + code + ", success=" + success + ", message=" + message()
                + ", data=" + data + '}';
    }
}
