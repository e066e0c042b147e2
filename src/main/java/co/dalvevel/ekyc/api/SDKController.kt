/*
 * Runs eKYC inquiries in the background and reports each outcome to an APIListener on the main
 * thread. Each inquiry reads the stored process from the agreement repository's DAO and checks its
 * national code against the caller's. It then calls the KYC repository and maps the reply to a
 * listener callback. Launched jobs are kept so cancel can stop them. Results that arrive before
 * setAPIListener has been called are dropped, because the listener is still null.
 */
package co.dalvevel.ekyc.api

import co.dalvevel.ekyc.repository.component.Response
import co.dalvevel.ekyc.network.model.InquiryProcessStepResponse
import co.dalvevel.ekyc.network.model.InquiryResponse
import co.dalvevel.ekyc.network.model.InquiryStatus
import co.dalvevel.ekyc.network.model.SejamInquiryResponse
import co.dalvevel.ekyc.network.model.StepStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import co.dalvevel.ekyc.repository.AgreementRepository
import co.dalvevel.ekyc.repository.KycRepository

class SDKController : KoinComponent {

    private val kycRepository: KycRepository by inject()
    private val processRepository: AgreementRepository by inject()
    private var listener: APIListener? = null

    /**
     * Every launched inquiry job is added here and never removed, so cancel also reaches jobs that
     * have already finished.
     */
    private val jobs = ArrayList<Job>()

    /**
     * Switches to the main dispatcher so listener callbacks run on the UI thread; the calling
     * coroutine suspends until the runnable returns.
     */
    private suspend fun onMain(runnable: () -> Unit) =
        withContext(Dispatchers.Main) {
            runnable()
        }

    /**
     * Cancels every job started so far without clearing the list; inquiries started afterwards
     * still launch normally.
     */
    fun cancel() {
        jobs.forEach { job ->
            job.cancel()
        }
    }

    fun setAPIListener(listener: APIListener) {
        this.listener = listener
    }

    /**
     * Reports null for a missing process, a national code mismatch, or any non-success response;
     * otherwise passes on the response's sejamStatus, which may itself be null.
     */
    fun inquirySejam(nationalCode: String, sejamOtpCode: String) {
        GlobalScope.launch {
            val process = processRepository.processDao.getProcess().first()
            if (process == null) {
                onMain {
                    listener?.onSejamInquiry(null)
                }
                return@launch
            }

            if (process.nationalCode != nationalCode) {
                onMain {
                    listener?.onSejamInquiry(null)
                }
                return@launch
            }

            // The Sejam code comes from the stored process, while only the OTP comes from the
            // caller.
            val response = kycRepository.inquirySejam(
                process.processId,
                nationalCode,
                process.sejamCode,
                sejamOtpCode,
            ).status
            val sejamStatus = if (response is Response.Success) {
                (response.data as SejamInquiryResponse?)?.sejamStatus
            } else {
                null
            }
            onMain {
                listener?.onSejamInquiry(sejamStatus)
            }
        }.also {
            jobs.add(it)
        }
    }

    /**
     * Sends one State per call, except that the listener hears nothing when the step response is
     * neither Success nor Error, or when its data is null.
     */
    fun inquiryStep(nationalCode: String) {
        GlobalScope.launch {
            val process = processRepository.processDao.getProcess().first()
            if (process == null) {
                onMain {
                    listener?.onLocalInquiry(State.NO_PROCESS_FOUND)
                }
                return@launch
            }

            if (process.nationalCode != nationalCode) {
                onMain {
                    listener?.onLocalInquiry(State.ID_NOT_MATCHED)
                }
                return@launch
            }

            val response = kycRepository.inquiryStep(process.mobile, process.processId).status
            if (response is Response.Error) {
                onMain {
                    listener?.onLocalInquiry(State.ERROR)
                }
                return@launch
            }

            if (response !is Response.Success) return@launch
            val stepResponse = response.data as InquiryProcessStepResponse? ?: return@launch
            // Only a process at contract signing or manual inspection can be inquired further
            if (stepResponse.steps?.firstOrNull()?.step !in arrayListOf(
                    StepStatus.SIGN_CONTRACT,
                    StepStatus.MANUAL_INSPECTION
                )
            ) {
                // A null or empty steps list also lands here, because its null first step is not
                // in the accepted list.
                onMain {
                    listener?.onLocalInquiry(State.PROCESS_NOT_FINISHED)
                }
                return@launch
            }

            val inquiryResponse = kycRepository.inquiry(
                process.mobile,
                nationalCode,
                process.sejamCode
            )
            // The response status is not checked for failure here; missing data or a null
            // processStatus reaches the else branch and yields State.ERROR.
            val inquiryData = inquiryResponse.status.data
            val status = (inquiryData as InquiryResponse?)?.processStatus
            // For example, ACCEPT maps to OPERATOR_ACCEPTED, while any status not listed here maps
            // to ERROR.
            val result = when (status) {
                InquiryStatus.ACCEPT -> State.OPERATOR_ACCEPTED
                InquiryStatus.REJECT -> State.OPERATOR_REJECTED
                InquiryStatus.TERMINATED -> State.OPERATOR_TERMINATED
                InquiryStatus.WAITING_FOR_MANUAL_INSPECTION -> State.WAITING_FOR_MANUAL_INSPECTION
                InquiryStatus.SYNCED -> State.SYNCED
                else -> State.ERROR
            }

            onMain {
                listener?.onLocalInquiry(result)
            }
        }.also {
            jobs.add(it)
        }
    }
}
