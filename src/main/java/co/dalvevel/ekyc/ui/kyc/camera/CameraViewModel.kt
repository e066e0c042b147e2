package co.dalvevel.ekyc.ui.kyc.camera

import co.dalvevel.ekyc.event.CameraEvent
import org.greenrobot.eventbus.EventBus

/** Hands the embedded camera's events to the screens that subscribed to the bus. */
class CameraViewModel(private val eventBus: EventBus) {
    /**
     * Only subscribers registered for the event's type receive it.
     */
    fun sendEvent(event: CameraEvent) = eventBus.post(event)
}
