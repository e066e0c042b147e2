/*
 * Sends an instrument note to the remote API and reports only whether the response flagged
 * success, as a Boolean inside a request state.
 */
package app.data.instrument

import app.data.remote.InstrumentApi
import app.data.repository.RequestState
import app.data.repository.TimedStreamFlow
import app.dto.InstrumentNoteQuery
import app.network.FailureResult

class InstrumentNoteRepository {

    fun setInstrumentNote(instrumentNoteQuery: InstrumentNoteQuery): RequestState<Boolean, FailureResult> {
        return TimedStreamFlow<_, Boolean> {
            InstrumentApi().setInstrumentNote(instrumentNoteQuery)
        }.withDataMapper {
            it.isSuccess
        }.collect()
    }
}
