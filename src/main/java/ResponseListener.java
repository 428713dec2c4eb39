/**
 * Receives a request's reply bytes and command, or an error code and message.
 */
public interface ResponseListener {
    void onResponse(byte[] data, byte command);
    void onError(int errorCode, String errorMessage);
}
