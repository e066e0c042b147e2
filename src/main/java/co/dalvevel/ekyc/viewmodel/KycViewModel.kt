/*
 * Holds the state of an electronic KYC flow: the active process id, its stored Process row, and
 * one LiveData per server call for the screens to observe. Most actions read processId, which only
 * setProcessId or a successful startProcess fills, and they return without doing anything while it
 * is null. Results are written to LiveData after the repository returns. Successful start, profile
 * and phrase steps also write the Process row through the DAO, so a later setProcessId can restore
 * it.
 */
package co.dalvevel.ekyc.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.dalvevel.ekyc.network.model.*
import co.dalvevel.ekyc.persistence.entities.Process
import co.dalvevel.ekyc.repository.AgreementRepository
import co.dalvevel.ekyc.repository.KycRepository
import co.dalvevel.ekyc.repository.component.ApiResult
import co.dalvevel.ekyc.repository.component.Response
import co.dalvevel.ekyc.storage.DataProvider
import co.dalvevel.ekyc.storage.ImageStorage
import co.dalvevel.ekyc.network.model.InquiryStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The process being shown: the stored row of the current process. */
class Session { @JvmField var process: Process? = null }

/** The names the contract is made out to. */
class AgreementState {
    @JvmField var nationalCode = ""
    @JvmField var firstName = ""
    @JvmField var lastName = ""
    @JvmField var date: String = SimpleDateFormat("yyyy/MM/dd", Locale.US).format(Date())
    /**
     * The name is trimmed, so a missing first or last name leaves no stray space.
     */
    fun getFullName() = "$firstName $lastName".trim()
}

/** The operator's last verdict on the process. */
class InquiryInfo { @JvmField var processStatus: InquiryStatus? = null }

/** The state of one KYC flow, shared by KYCActivity and its screens. */
class KycViewModel(
    private val repository: KycRepository,
    @JvmField val agreementRepository: AgreementRepository,
    val dataProvider: DataProvider,
    private val imageStorage: ImageStorage,
    @JvmField val context: Context,
) : ViewModel() {
    var nationalCode = ""
    var mobile = ""
    private var processId: String? = null
    @JvmField val session = Session()
    @JvmField val agreement = AgreementState()
    @JvmField val inquiryInfo = InquiryInfo()
    /**
     * userInfo and captchaProvider are the same Speaker object.
     */
    @JvmField val userInfo = Speaker()
    @JvmField val captchaProvider = userInfo

    /** Who reads the liveness phrase: the name the prompt shows and the code the review shows with the phrase. */
    inner class Speaker {
        /**
         * Returns an empty name when no process is loaded.
         */
        fun getName() = session.process?.let { "${it.firstName} ${it.lastName}".trim() }.orEmpty()
        /**
         * Falls back to the nationalCode field when no stored process is loaded.
         */
        fun getCode() = session.process?.nationalCode ?: nationalCode
    }

    val processState = MutableLiveData<ApiResult<InquiryProcessStepResponse>>()
    val startResult = MutableLiveData<ApiResult<StartProcessResponse>?>()
    @JvmField val captchaResult = MutableLiveData<ApiResult<CaptchaResponse>?>()
    @JvmField val completeResult = MutableLiveData<ApiResult<CompleteSejamProfileResponse>>()
    @JvmField val paymentInit = MutableLiveData<ApiResult<PaymentInitResponse>?>()
    val paymentState = MutableLiveData<ApiResult<PaymentDoneResponse>>()
    val queryState = MutableLiveData<ApiResult<QueryResponse>>()
    val uploadState = MutableLiveData<ApiResult<UploadResponse>>()
    /**
     * agreementUpload is the same LiveData as uploadState, so agreement screens also see media
     * upload progress and results.
     */
    @JvmField val agreementUpload: MutableLiveData<ApiResult<UploadResponse>> = uploadState
    @JvmField val agreementSign = MutableLiveData<ApiResult<SignContractResponse>>()
    @JvmField val inquiryResult = MutableLiveData<ApiResult<InquiryResponse>>()
    @JvmField val sejamResult = MutableLiveData<ApiResult<SejamInquiryResponse>>()

    fun getProcessId() = processId

    /** Takes the id of the process to go on with; false when there is none. */
    fun setProcessId(id: String?): Boolean {
        // A null or empty id leaves the current process untouched.
        if (id.isNullOrEmpty()) return false
        processId = id
        // The DAO is read on the calling thread, and whatever row it returns replaces the
        // session's process.
        session.process = agreementRepository.processDao.getProcessById(id)
        return true
    }

    /** Asks the server at which step the process stands. */
    fun getProcessState(id: String) = viewModelScope.launch {
        // Observers see Loading first. The mobile falls back to the stored process's mobile, then
        // to an empty string.
        processState.value = ApiResult(Response.Loading())
        processState.value = repository.inquiryStep(mobile.ifEmpty { session.process?.mobile.orEmpty() }, id)
    }

    /** Starts a process for the national code and mobile, keeps it as the active one and starts the rate limit. */
    suspend fun startProcess(nationalCode: String, mobile: String) {
        this.nationalCode = nationalCode
        this.mobile = mobile
        startResult.value = ApiResult(Response.Loading())
        val result = repository.startProcess(
            StartProcessRequest(mobile, nationalCode, Build.ID, Build.VERSION.RELEASE, "1.0", "asatrader")
        )
        // Only a response carrying a process id creates the stored row and the rate-limit stamp;
        // otherwise the previous process stays active.
        result.status.data?.processId?.let { id ->
            val process = Process(processId = id, nationalCode = nationalCode, mobile = mobile, time = System.currentTimeMillis(), active = true)
            agreementRepository.processDao.insert(process)
            processId = id
            session.process = process
            // Stores the start time in milliseconds and a 600-second wait under separate keys.
            dataProvider.preferences.edit().putLong("time", System.currentTimeMillis()).putInt("delay", RATE_LIMIT_SECONDS).apply()
        }
        // The result is posted after the row is stored, so observers of a success already find
        // session.process set.
        startResult.value = result
    }

    /** Gets a new captcha for the step (the server sends the step's one-time code with it). */
    fun requestOtp(step: CaptchaStep, refresh: Boolean) = viewModelScope.launch {
        val id = processId ?: return@launch
        // With refresh set, no new one-time code is requested and only the captcha is fetched
        // again.
        if (!refresh) repository.requestOtp(id, step, session.process?.nationalCode ?: nationalCode)
        captchaResult.value = repository.captcha(id, step)
    }

    /** Sends the ID-card serial with the captcha; a known Sejam profile fills the stored process. */
    suspend fun completeProfile(serial: String, captcha: String) {
        val id = processId ?: return
        val result = repository.completeProfile(id, serial, captcha)
        // The existing row, or a new active one built from the entered codes, gets the serial and
        // the profile's names. Null fields are stored as empty strings.
        result.status.data?.let { data ->
            val process = (session.process ?: Process(processId = id, nationalCode = nationalCode, mobile = mobile, active = true)).copy(
                idSerial = serial, firstName = data.firstName.orEmpty(), lastName = data.lastName.orEmpty(),
                gender = data.gender.orEmpty(), sejamCode = data.kycFollowupCode.orEmpty(),
            )
            agreementRepository.processDao.insert(process)
            session.process = process
        }
        completeResult.value = result
    }

    /** Asks for the bank's payment page of the process. */
    fun initPayment() = viewModelScope.launch {
        val id = processId ?: return@launch
        paymentInit.value = repository.initPayment(id)
    }

    /** Asks whether the bank's payment for the process has come in. */
    fun loadPaymentData() = viewModelScope.launch {
        val id = processId ?: return@launch
        paymentState.value = repository.paymentDone(id)
    }

    /** Starts the automatic check again once the payment is verified. */
    fun retryProcess() = sendData()

    /** Starts the automatic check of the sent media and waits for its verdict. */
    fun sendData() = viewModelScope.launch {
        val id = processId ?: return@launch
        queryState.value = ApiResult(Response.InProgress(0))
        val submitted = repository.submit(id)
        // A failed submit ends the check with its error, and the query is never made. The cast
        // expects a failed status to be an Error.
        if (!submitted.isSuccessful()) {
            queryState.value = ApiResult(Response.Error((submitted.status as Response.Error).error))
            return@launch
        }
        // This replaces the InProgress(0) that hasPendingProcess looks for.
        queryState.value = repository.query(id)
    }

    /** True while the automatic check of this process is under way. */
    fun hasPendingProcess(id: String) = id == processId && queryState.value?.status is Response.InProgress

    /** Uploads the captured media of the process, reporting the percent sent. */
    fun startUpload() = viewModelScope.launch {
        val id = processId ?: return@launch
        // The signature, portrait and video files are uploaded only if they exist on disk.
        val files = listOf("sig_" to "jpeg", "por_" to "jpeg", "vid_" to "mp4").map { (prefix, ext) -> File(imageStorage.getFilePath(id, prefix, ext)) }.filter { it.exists() }
        // The total is at least 1, so the percent never divides by zero when no files exist.
        val total = files.sumOf { it.length() }.coerceAtLeast(1)
        var sent = 0L
        uploadState.value = ApiResult(Response.InProgress(0))
        val parts = files.map { file ->
            MultipartBody.Part.createFormData("files", file.name, object : RequestBody() {
                override fun contentType() = "application/octet-stream".toMediaType()
                override fun contentLength() = file.length()
                override fun writeTo(sink: BufferedSink) {
                    file.inputStream().use { input ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            sink.write(buffer, 0, n)
                            // sent counts across all parts: with files of 600 and 400 bytes,
                            // progress reads 60% once the first file is done.
                            sent += n
                            // postValue is used because writeTo may run off the main thread.
                            uploadState.postValue(ApiResult(Response.InProgress((sent * 100 / total).toInt())))
                        }
                    }
                }
            })
        }
        // The bytes, and with them the progress updates, flow while this call writes the part
        // bodies.
        uploadState.value = repository.upload(id, parts)
    }

    /** Signs the contract of the process. */
    fun signContract() = viewModelScope.launch {
        val id = processId ?: return@launch
        agreementSign.value = repository.sign(id, true)
    }

    /** Reads the operator's verdict on the process. */
    suspend fun inquiry(id: String?) {
        // A given id becomes the active process first. An empty id is ignored and the current
        // process is queried.
        id?.let { setProcessId(it) }
        val process = session.process
        val result = repository.inquiry(process?.mobile ?: mobile, process?.nationalCode ?: nationalCode, process?.sejamCode.orEmpty())
        // A response without a status keeps the previous verdict.
        result.status.data?.processStatus?.let { inquiryInfo.processStatus = it }
        inquiryResult.value = result
    }

    /** Reads the Sejam status with the code the customer received from Sejam. */
    suspend fun submitSejamOtp(otp: String) {
        val process = session.process
        // An unset process id is sent as an empty string.
        sejamResult.value = repository.inquirySejam(processId.orEmpty(), process?.nationalCode ?: nationalCode, process?.sejamCode.orEmpty(), otp)
    }

    fun getImageStorage() = imageStorage

    /** Keeps the frame the liveness camera took as the portrait of the process. */
    suspend fun saveFrame(bitmap: Bitmap) {
        // The bitmap is cached before the file is written, so it is available while the save runs.
        imageStorage.cachedFirst = bitmap
        val file = File(imageStorage.getFilePath(processId, "por_", "jpeg"))
        // Compression and writing run on the IO dispatcher at JPEG quality 90 and replace any
        // earlier portrait.
        withContext(Dispatchers.IO) { file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    /** Stores the phrase the customer reads in the liveness video and sends it to the server, which checks the video against it. */
    suspend fun updatePhrase() {
        // Without a loaded process nothing is stored or sent. Otherwise the row is saved before
        // the server is told.
        val process = session.process ?: return
        agreementRepository.processDao.insert(process)
        repository.updatePhrase(process.processId, process.phrase.orEmpty())
    }

    /** Where the video of the process is recorded. */
    fun getVideoFile() = File(imageStorage.getFilePath(processId, "vid_", "mp4"))

    /** The signature camera is open: a picture of an earlier try is not kept for the upload. */
    fun onCameraOpened() {
        // Once the file is deleted, startUpload skips the signature until a new picture is saved
        // at this path.
        File(imageStorage.getFilePath(processId, "sig_", "jpeg")).delete()
    }

    companion object {
        /** The wait between two new processes, in seconds. */
        const val RATE_LIMIT_SECONDS = 600

        /**
         * A static entry point for Java callers that signs the contract of the current process.
         */
        @JvmStatic
        fun processCurrentStep(viewModel: KycViewModel) = viewModel.signContract()
    }
}
