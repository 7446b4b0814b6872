// Stand-in for the JPush SDK (cn.jpush.android): the result of a tag operation.
package cn.jpush.android.api;

public class JPushMessage {
    private final int sequence, errorCode;

    public JPushMessage(int sequence, int errorCode) {
        this.sequence = sequence;
        this.errorCode = errorCode;
    }

    public int getSequence() { return sequence; }
    public int getErrorCode() { return errorCode; }
    public String toString() { return "JPushMessage{sequence=" + sequence + ", errorCode=" + errorCode + "}"; }
}
