package notification.repository

import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.PlayerInfoQuery
import app.dto.RequestResponseDto
import app.network.FailureResult
import app.notification.PlayerRegistrar
import com.google.firebase.iid.FirebaseInstanceId
import com.onesignal.t2_2

class PlayerIdRepository {

    /**
     * The Boolean result comes from responses that pass the success filter.
     */
    fun registerInfo(playerInfoQuery: PlayerInfoQuery):RequestState<Boolean,FailureResult> {
        return TimedStreamFlow<_, Boolean>{PlayerRegistrar().register(playerInfoQuery)}
            .filter(RequestResponseDto::success)
            .toRequestState()
    }

    companion object{
        fun getFirebaseToken():String?{
            return FirebaseInstanceId.l().q()
        }
        /**
         * Yields null when Y() returns null, because of the safe call.
         */
        fun getOneSignalPlayerId():String?{
            return t2_2
                .Y()?.a()
        }


    }
}
