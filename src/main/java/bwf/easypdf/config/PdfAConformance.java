package bwf.easypdf.config;

/**
 * PDF/A conformance level. {@link #NONE} disables PDF/A output.
 */
public enum PdfAConformance {
    NONE,
    PDFA_1_B,
    PDFA_1_A,
    PDFA_2_B,
    PDFA_2_U,
    PDFA_2_A,
    PDFA_3_B,
    PDFA_3_U,
    PDFA_3_A;

    /** True for the accessible ("A") conformance levels. */
    public boolean isAccessible() {
        // The B and U levels return false, and so does NONE.
        return this == PDFA_1_A || this == PDFA_2_A || this == PDFA_3_A;
    }
}
