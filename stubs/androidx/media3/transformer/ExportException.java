/*
 * Stand-in for Media3's ExportException (androidx.media3 is served by no registry here): a failed
 * export, with the name of its error code.
 */
package androidx.media3.transformer;

public final class ExportException extends Exception {
    private final String errorCodeName;

    public ExportException(String message, Throwable cause, String errorCodeName) {
        super(message, cause);
        this.errorCodeName = errorCodeName;
    }

    public String getErrorCodeName() {
        return errorCodeName;
    }
}
