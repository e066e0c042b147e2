package common

/**
 * Codec of the text extras handed between pages. Extras are sent as plain text, so decoding
 * returns the text as it came.
 */
object StringCodec {
    /**
     * Null becomes the empty string; any other text is returned unchanged.
     */
    fun decode(text: String?): String = text ?: ""
}
