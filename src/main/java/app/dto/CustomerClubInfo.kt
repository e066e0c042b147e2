package app.dto

/**
 * A class which contains part of information from customer club.
 */
class CustomerClubInfo {
    /**
     * Title of current level in club.
     */
    lateinit var levelTitle: String
        /**
         * All six properties are lateinit with private setters, so they are filled only by
         * reflection or a deserializer; reading one before that throws.
         */
        private set
    /**
     * Id of current level in club.
     */
    lateinit var levelCode: String
        private set
    /**
     * Total rial which customer need to pass from previous level to current level.
     */
    lateinit var totalRial: String
        private set
    /**
     * Total rial which customer has been traded.
     */
    lateinit var currentTotalRial: String
        private set
    /**
     * Total score which customer need to pass from previous level to current level.
     */
    lateinit var totalScore: String
        private set
    /**
     * Total score which customer has been rated.
     */
    lateinit var currentTotalScore: String
        private set

    /**
     * Compares every field, so two infos are equal only when all six strings match exactly; an
     * unset field throws here.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomerClubInfo) return false

        if (levelTitle != other.levelTitle) return false
        if (levelCode != other.levelCode) return false
        if (totalRial != other.totalRial) return false
        if (currentTotalRial != other.currentTotalRial) return false
        if (totalScore != other.totalScore) return false
        if (currentTotalScore != other.currentTotalScore) return false

        return true
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier hash over the same six fields equals uses, keeping equal objects'
        // hashes equal.
        var result = levelTitle.hashCode()
        result = 31 * result + levelCode.hashCode()
        result = 31 * result + totalRial.hashCode()
        result = 31 * result + currentTotalRial.hashCode()
        result = 31 * result + totalScore.hashCode()
        result = 31 * result + currentTotalScore.hashCode()
        return result
    }

    override fun toString(): String {
        // Label reads CustomerClubInfoDto, not the class name.
        return "CustomerClubInfoDto(levelTitle=$levelTitle, levelCode=$levelCode, totalRial=$totalRial, currentTotalRial=$currentTotalRial, totalScore=$totalScore, currentTotalScore=$currentTotalScore)"
    }
}
