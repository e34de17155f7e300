package bwf.easypdf;

/**
 * Unchecked exception for every failure of the PDF pipeline. The
 * {@link Reason} tells the caller what kind of failure it was.
 */
public class EasyPdfException extends RuntimeException {

    /** The kind of failure. */
    public enum Reason {
        /** The input (HTML, template, model, configuration) was rejected. */
        INPUT,
        /** The layout engine failed. */
        RENDER,
        /** The render did not finish within the configured timeout. */
        TIMEOUT,
        /** The render pool was saturated and rejected the render. */
        BUSY,
        /** The document has more pages than the configured maximum. */
        PAGE_LIMIT,
        /** Writing or finalizing the PDF failed. */
        OUTPUT
    }

    private final Reason reason;

    public EasyPdfException(String message) {
        this(message, Reason.RENDER);
    }

    public EasyPdfException(String message, Throwable cause) {
        this(message, Reason.RENDER, cause);
    }

    public EasyPdfException(String message, Reason reason) {
        super(message);
        this.reason = reason;
    }

    public EasyPdfException(String message, Reason reason, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
