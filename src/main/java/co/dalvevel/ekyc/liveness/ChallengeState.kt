package co.dalvevel.ekyc.liveness

import androidx.annotation.StringRes
import co.dalvevel.ekyc.R

/** What the liveness check asks of the face; the text is shown while the command is judged. */
enum class CommandType(@JvmField @StringRes val textRes: Int) {
    SMILE(R.string.liveness_smile),
    EYES_CLOSE(R.string.liveness_eyes_close),
    /** Not asked as a command; it keeps the rotations at ordinals 3 to 6, which RecordingCountdownTimer reads. */
    LOOK_STRAIGHT(R.string.liveness_look_straight),
    ROTATE_UP(R.string.liveness_rotate_up),
    ROTATE_DOWN(R.string.liveness_rotate_down),
    ROTATE_LEFT(R.string.liveness_rotate_left),
    ROTATE_RIGHT(R.string.liveness_rotate_right),
}

/** One command, shown after a countdown of [duration] ms. */
class LivenessCommand(@JvmField val type: CommandType, @JvmField val duration: Long)

/** The failed commands of a liveness session. */
class RetryCounter {
    @JvmField var count = 0
}

/** The commands of a liveness session: two head turns and one expression, in random order and with random countdowns. */
class ChallengeState {
    /**
     * Always three commands after reset: two turns and one expression.
     */
    @JvmField val commands = ArrayList<LivenessCommand>()
    @JvmField var activeIndex = 0
    @JvmField var activeCommand: LivenessCommand? = null
    @JvmField var finished = false
    /** The countdowns to draw from. */
    @JvmField val times = arrayListOf(3000L, 4500L, 6000L)
    /**
     * The first two after shuffling are used, so a session never asks the same turn twice.
     */
    @JvmField val directionTypes = arrayListOf(CommandType.ROTATE_UP, CommandType.ROTATE_DOWN, CommandType.ROTATE_LEFT, CommandType.ROTATE_RIGHT)

    init {
        reset()
    }

    /**
     * Non-null once reset has run, which init does.
     */
    fun getCurrentCommand(): LivenessCommand = activeCommand!!

    fun reset() {
        // Shuffles in place; the lists keep their contents across resets.
        times.shuffle()
        directionTypes.shuffle()
        commands.clear()
        commands.add(LivenessCommand(directionTypes[0], times[0]))
        commands.add(LivenessCommand(directionTypes[1], times[1]))
        commands.add(LivenessCommand(listOf(CommandType.SMILE, CommandType.EYES_CLOSE).random(), times[2]))
        // Turns and expression come in any order.
        commands.shuffle()
        // Progress starts over, so a retry replays the new commands from the first.
        activeIndex = 0
        activeCommand = commands[0]
        finished = false
    }

    /** A portrait is taken when a command starts, unless a smile will give one. */
    fun shouldCapture() = commands.none { it.type == CommandType.SMILE }
}
