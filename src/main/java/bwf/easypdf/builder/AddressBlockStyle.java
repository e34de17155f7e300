package bwf.easypdf.builder;

/** Layout of an address block, see {@link PageBuilder#addressBlock(java.util.function.Consumer, String...)}. */
public final class AddressBlockStyle {

    private boolean boldFirstLine;
    private Align align;

    AddressBlockStyle() {
    }

    /**
     * Emphasizes the first line (typically the company or recipient).
     *
     * @return this style
     */
    public AddressBlockStyle boldFirstLine() {
        this.boldFirstLine = true;
        return this;
    }

    /**
     * Alignment of the whole block.
     *
     * @param align the alignment, or {@code null} for the default
     * @return this style
     */
    public AddressBlockStyle align(Align align) {
        this.align = align;
        return this;
    }

    /** {@code ""} or {@code style="…"} with a leading space, for the block element. */
    String blockStyleAttr() {
        return align == null || align.textAlign() == null ? ""
                : " style=\"text-align:" + align.textAlign() + "\"";
    }

    /** Whether the first line gets its own style. */
    boolean hasFirstLineStyle() {
        return boldFirstLine;
    }

    /** {@code ""} or {@code style="…"} with a leading space, for the first line. */
    String firstLineStyleAttr() {
        return boldFirstLine ? " style=\"font-weight:700\"" : "";
    }
}
