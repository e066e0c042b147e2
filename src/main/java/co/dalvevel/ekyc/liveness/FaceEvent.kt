package co.dalvevel.ekyc.liveness

/** What FaceProcessor and OverlayState make of a detected face; posted on the EventBus. */
sealed class FaceEvent

/** A turn of the head; [valid] when the head turned on that axis alone. */
sealed class FaceRotationEvent(@JvmField val valid: Boolean) : FaceEvent() {
    /**
     * valid is false when the other axis is also past FaceProcessor.TURN.
     */
    class Up(valid: Boolean) : FaceRotationEvent(valid)
    class Down(valid: Boolean) : FaceRotationEvent(valid)
    class Left(valid: Boolean) : FaceRotationEvent(valid)
    class Right(valid: Boolean) : FaceRotationEvent(valid)
}

/**
 * Posted for every judged face; Neutral when neither expression holds.
 */
sealed class FaceExpressionEvent : FaceEvent() {
    object Smile : FaceExpressionEvent()
    object EyesClosed : FaceExpressionEvent()
    object Neutral : FaceExpressionEvent()
}

/** Where the face lies in the camera's frame. */
sealed class FaceBoundEvent : FaceEvent() {
    /**
     * NotFound means an empty bounding box. Inside requires the whole box within the frame.
     */
    object NotFound : FaceBoundEvent()
    object Inside : FaceBoundEvent()
    object Outside : FaceBoundEvent()
}
