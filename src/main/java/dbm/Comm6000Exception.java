/*
 * Checked exception that can carry an HTTP status code alongside its message or cause.
 */
package dbm;

public class Comm6000Exception extends Exception {
    int httpCode;

    public Comm6000Exception(int httpCode, String message) {
        super(message);
        this.httpCode = httpCode;
    }

    public Comm6000Exception(String message) {
        super(message);
    }

    public Comm6000Exception(Throwable t) {
        super(t);
    }

    public Comm6000Exception(String message, Throwable t) {
        super(message, t);
    }

    /**
     * Returns 0 unless the (int, String) constructor set it.
     */
    public int getHttpCode() {
        return httpCode;
    }
}
