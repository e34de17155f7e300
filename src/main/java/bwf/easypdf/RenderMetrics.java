package bwf.easypdf;

/**
 * Point-in-time snapshot of the renderer's counters.
 *
 * @param started   renders begun
 * @param completed renders that returned a document
 * @param timedOut  renders cancelled at their timeout
 * @param rejected  renders refused because the pool was saturated
 * @param inFlight  renders running now
 */
public record RenderMetrics(long started, long completed, long timedOut, long rejected, int inFlight) { }
