/*
 * Maps integer codes to broker verification states.
 */
package app.dto

enum class BrokerVerificationStatus(val code: Int) {

    SejamVerifiedBrokerNotUpdated(0),

    SejamVerifiedBrokerUpdated(1),

    NotSejamVerifiedBrokerNotUpdated(2),

    NotSejamVerifiedBrokerUpdated(3);

    companion object {

        /**
         * An unknown code, such as 7, falls back to `SejamVerifiedBrokerUpdated`.
         */
        fun fromCode(code: Int): BrokerVerificationStatus {
            return values().find { it.code == code } ?: SejamVerifiedBrokerUpdated
        }
    }

}
