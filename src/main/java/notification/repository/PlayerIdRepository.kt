/*
 * Registers push-notification player info with the backend and offers static lookups for the
 * Firebase token and the OneSignal user id. registerInfo runs the registrar call through
 * TimedStreamFlow, maps the response to its success flag and returns the collected request state.
 */
package notification.repository

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.PlayerInfoQuery
import app.dto.RequestResponseDto
import app.network.FailureResult
import app.notification.PlayerRegistrar
import com.google.firebase.iid.FirebaseInstanceId
import com.onesignal.OneSignal

class PlayerIdRepository {

    /**
     * The Boolean result is the response's success flag.
     */
    fun registerInfo(playerInfoQuery: PlayerInfoQuery):RequestState<Boolean,FailureResult> {
        // A new PlayerRegistrar is created inside the lambda on each call.
        return TimedStreamFlow<_, Boolean>{PlayerRegistrar().register(playerInfoQuery)}
            .withDataMapper(RequestResponseDto::isSuccess)
            .collect()
    }

    companion object{
        fun getFirebaseToken():String?{
            // The instance-ID token can be null when none has been generated yet.
            return FirebaseInstanceId.getInstance().token
        }
        /**
         * Yields null when getDeviceState() returns null, because of the safe call.
         */
        fun getOneSignalPlayerId():String?{
            return OneSignal
                .getDeviceState()?.userId
        }


    }
}
