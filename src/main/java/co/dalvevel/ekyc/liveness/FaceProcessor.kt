package co.dalvevel.ekyc.liveness

import com.google.mlkit.vision.face.Face
import org.greenrobot.eventbus.EventBus
import kotlin.math.abs

/** Turns a detected face's head angles and expression probabilities into FaceRotationEvent and FaceExpressionEvent. */
class FaceProcessor(private val eventBus: EventBus) {
    /** Faces are judged only while a command is shown. */
    @JvmField var enabled = false

    fun process(face: Face) {
        // Positive X: the head turned up; positive Y: turned towards the image's right, which is the customer's left.
        val x = face.headEulerAngleX
        val y = face.headEulerAngleY
        // When both angles pass TURN, the larger wins and ties go to left or right. Example: x =
        // 25, y = 30 gives Left(false).
        val rotation = when {
            abs(y) >= TURN && abs(y) >= abs(x) -> if (y > 0) FaceRotationEvent.Left(abs(x) < TURN) else FaceRotationEvent.Right(abs(x) < TURN)
            abs(x) >= TURN -> if (x > 0) FaceRotationEvent.Up(abs(y) < TURN) else FaceRotationEvent.Down(abs(y) < TURN)
            else -> null
        }
        // Nothing is posted while both angles stay under 20 degrees.
        rotation?.let { eventBus.post(it) }
        // Missing probabilities count as not smiling and eyes open, which gives Neutral.
        val smile = face.smilingProbability ?: 0f
        val leftEye = face.leftEyeOpenProbability ?: 1f
        val rightEye = face.rightEyeOpenProbability ?: 1f
        eventBus.post(
            when {
                // Smile is checked first, so smiling with closed eyes counts as Smile.
                smile > SMILING -> FaceExpressionEvent.Smile
                // Both eyes must be closed; one closed eye is Neutral.
                leftEye < EYE_CLOSED && rightEye < EYE_CLOSED -> FaceExpressionEvent.EyesClosed
                else -> FaceExpressionEvent.Neutral
            }
        )
    }

    companion object {
        /** Degrees of a head turn. */
        const val TURN = 20f
        /**
         * Strict comparisons: a probability of exactly 0.7 is not a smile, exactly 0.3 not a
         * closed eye.
         */
        const val SMILING = 0.7f
        const val EYE_CLOSED = 0.3f
    }
}

/** Judges one detected face (LivenessFragment runs it while the processor is enabled). */
class FaceProcessingBlock(private val processor: FaceProcessor, private val face: Face) : () -> Unit {
    override fun invoke() = processor.process(face)
}

/** Tells whether the face lies within the camera's frame of the size given. */
class OverlayState(private val eventBus: EventBus) {
    /**
     * False until setSize, so no FaceBoundEvent is posted before the frame size is known.
     */
    @JvmField var enabled = false
    private var height = 0
    private var width = 0

    /** Judging starts once the frame's size is known. */
    fun setSize(height: Int, width: Int) {
        // Height comes first in the arguments.
        this.height = height
        this.width = width
        enabled = true
    }

    fun update(face: Face) {
        if (!enabled) return
        val box = face.boundingBox
        eventBus.post(
            when {
                box.isEmpty -> FaceBoundEvent.NotFound
                // A box touching the edge, such as right == width, counts as Inside.
                box.left >= 0 && box.top >= 0 && box.right <= width && box.bottom <= height -> FaceBoundEvent.Inside
                else -> FaceBoundEvent.Outside
            }
        )
    }
}
