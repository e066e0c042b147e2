package app.data.repository

import app.dto.ServerTime
import app.media.DateUtils
import defaults.withDefault
import prefs.longPreference
import servertime.ServerTimeApi
import java.util.Calendar
import java.util.TimeZone

/**
 * [ServerTimeRepository] is a repository that manages the server's date-time.
 * It caches the difference between the server's time and the device's own time and provides a
 * method to get the current time based on the server's time.
 */
object ServerTimeRepository : PreferencesStore("server_time.db") {

    /**
     * Long.MAX_VALUE marks that no delta has been fetched yet.
     */
    private var _serverTimeDelta: Long by longPreference("server_time_delta")
        .withDefault(Long.MAX_VALUE)

    /**
     * Before a fetch the delta is still Long.MAX_VALUE, so adding it overflows and gives a
     * meaningless time; check getDelta first.
     */
    fun getCurrentTime(): Calendar = DateUtils.nowCalendar().apply {
        timeInMillis += _serverTimeDelta
        timeZone = TimeZone.getTimeZone("Asia/Tehran")
    }

    fun getDelta(): Long = _serverTimeDelta

    fun resetServerTimeDelta() {
        _serverTimeDelta = Long.MAX_VALUE
    }

    fun createRequest(): RequestState<Unit, Unit> {
        return CustomRepositoryFlow<ServerTime, Unit, Unit>(serviceFlow = {
            ServerTimeApi().fetchServerTime()
        }).withDataMapper {
            // Delta is server minus device time; for example, a server 3000 ms ahead stores 3000.
            // An unparsable time leaves the old delta in place.
            DateUtils.parseDateTime(it.serverDateTimeNow)?.let { time ->
                _serverTimeDelta = time.timeInMillis - DateUtils.nowCalendar().timeInMillis
            }
        }.withErrorMapper {
            // On error the device clock is trusted as is, which also clears the unset marker.
            _serverTimeDelta = 0
        }.collect()
    }
}
