/*
 * Runs mobile registration in two calls that must come in order. register sends the number and
 * posts Loading, then the server's result, to result. verify takes the reference from that result
 * and sends it with the code. When a login token returns, verify stores a Profile and then posts
 * to verifyResult.
 */
package co.dalvevel.ekyc.profile

import android.os.Build
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.dalvevel.ekyc.network.model.ProfileRegisterRequest
import co.dalvevel.ekyc.network.model.ProfileRegisterResponse
import co.dalvevel.ekyc.network.model.ProfileVerifyRequest
import co.dalvevel.ekyc.network.model.ProfileVerifyResponse
import co.dalvevel.ekyc.persistence.KycDatabase
import co.dalvevel.ekyc.persistence.entities.Profile
import co.dalvevel.ekyc.repository.KycRepository
import co.dalvevel.ekyc.repository.component.ApiResult
import co.dalvevel.ekyc.repository.component.Response
import kotlinx.coroutines.launch

/** Told by the registration screens when a request starts and ends. */
interface ProfileListener {
    fun onAcceptClicked()
    fun onRequestFinished()
}

/** Registration of the mobile number: the code is sent, then checked; a checked code stores the profile. */
class RegisterViewModel(private val repository: KycRepository, private val database: KycDatabase) : ViewModel() {
    @JvmField val result = MutableLiveData<ApiResult<ProfileRegisterResponse>>()
    @JvmField val verifyResult = MutableLiveData<ApiResult<ProfileVerifyResponse>>()
    private var mobile = ""

    fun register(mobile: String) = viewModelScope.launch {
        this@RegisterViewModel.mobile = mobile
        result.value = ApiResult(Response.Loading())
        result.value = repository.register(ProfileRegisterRequest(mobile, Build.ID, Build.VERSION.RELEASE, "1.0", "asatrader", "Android"))
    }

    fun verify(otpCode: String) = viewModelScope.launch {
        // Called before a successful register, the reference is empty instead of failing here.
        val reference = result.value?.status?.data?.reference.orEmpty()
        val verified = repository.verify(ProfileVerifyRequest(reference, otpCode))
        // The profile is stored before verifyResult is posted, so its observers find it saved. The
        // mobile is the one last passed to register.
        verified.status.data?.loginToken?.let { database.profileDao.insert(Profile(loginToken = it, mobile = mobile)) }
        verifyResult.value = verified
    }
}
