package bwf.easypdf.internal.render;

/**
 * Internal value object returned by the renderer after PDF production.
 *
 * @param bytes      finalized PDF bytes (post protection / metadata / page-limit check)
 * @param pageCount  number of pages in the resulting document
 */
public record RenderResult(byte[] bytes, int pageCount) { }
