package showcase

/** The outline drawn around the showcased view. */
enum class ShowcaseShape {
    CIRCLE,
    /**
     * The builder's default.
     */
    ROUNDED_RECTANGLE
}
