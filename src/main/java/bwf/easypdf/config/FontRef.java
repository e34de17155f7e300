package bwf.easypdf.config;

/** A registered font binary with its matching family, weight and style. */
public record FontRef(String family, byte[] data, int weight, FontStyle style) { }
