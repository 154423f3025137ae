// Stand-in for net.gotev uploadservice 4.x (ServerResponse), written from the app's callers.
// The HTTP status code and body of a finished upload, passed to the observer's onSuccess.
package net.gotev.uploadservice.network;

public class ServerResponse {

    private final int code;
    private final byte[] body;

    public ServerResponse(int code, byte[] body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public byte[] getBody() {
        return body;
    }
}
