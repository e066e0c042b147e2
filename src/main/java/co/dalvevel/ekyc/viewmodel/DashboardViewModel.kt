package co.dalvevel.ekyc.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import co.dalvevel.ekyc.network.model.RemoteConfigResponse
import co.dalvevel.ekyc.persistence.KycDatabase
import co.dalvevel.ekyc.persistence.entities.Process
import co.dalvevel.ekyc.repository.KycRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The server's switch for the module, once read (null config: not read or not reachable). */
class ConfigState(@JvmField val config: RemoteConfigResponse?)

/** Login state of the splash, and the module's switch for the home. */
class DashboardViewModel(private val repository: KycRepository, private val database: KycDatabase) : ViewModel() {
    @JvmField val configState = MutableLiveData<ConfigState>()

    /** True once a profile (a verified mobile) is stored. */
    fun observeLoginState(): Flow<Boolean> = database.profileDao.getProfile().map { it != null }

    suspend fun load() {
        // data is null when the request failed, which ConfigState reads as not reachable.
        configState.value = ConfigState(repository.config().status.data)
    }
}

/** The home's view of the stored process, if any. */
class HomeViewModel(database: KycDatabase) : ViewModel() {
    /**
     * The Flow is collected only while the LiveData has an active observer.
     */
    @JvmField val process: LiveData<Process?> = database.processDao.getProcess().asLiveData()
}
