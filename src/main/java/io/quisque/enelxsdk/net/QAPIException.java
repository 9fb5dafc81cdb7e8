/*
 * Checked exception that carries an error code and a recoverable flag. The cause-based constructor
 * builds its message as "Error: " plus the code, while the other constructor takes its message as
 * given.
 */
package io.quisque.enelxsdk.net;

class QAPIException extends Exception {

    private final String errorCode;
    private final boolean recoverable;

    QAPIException(String errorCode, Exception parentException, boolean recoverable) {
        super("Error: " + errorCode, parentException);

        this.errorCode = errorCode;
        this.recoverable = recoverable;
    }

    QAPIException(String errorCode, String message, boolean recoverable) {
        super(message);

        this.errorCode = errorCode;
        this.recoverable = recoverable;
    }

    @SuppressWarnings("WeakerAccess")
    String getErrorCode() {
        return errorCode;
    }

    /**
     * Returns true exactly when the exception was built with recoverable set to false.
     */
    boolean isFinal() {
        return !recoverable;
    }
}
