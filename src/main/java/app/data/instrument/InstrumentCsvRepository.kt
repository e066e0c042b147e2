/*
 * Requests the instrument list as raw CSV text and returns the body unmapped inside a request
 * state or failure.
 */
package app.data.instrument

import app.data.remote.InstrumentApi
import app.data.repository.RequestState
import app.data.repository.TimedRequestFlow
import app.network.FailureResult

class InstrumentCsvRepository {

    fun getList(): RequestState<String, FailureResult> {
        return TimedRequestFlow {
            InstrumentApi().getInstrumentCsv()
        }.collect()
    }
}
