/*
 * Declares the Koin graph. The data module holds one shared instance each of the API client,
 * database, repositories, storage, the default EventBus and the camera view model. The screens
 * module declares view models whose constructor arguments Koin resolves by type from the data
 * module. The host loads both modules through modules.
 */
package co.dalvevel.ekyc.di

import co.dalvevel.ekyc.network.KycApi
import co.dalvevel.ekyc.persistence.KycDatabase
import co.dalvevel.ekyc.profile.RegisterViewModel
import co.dalvevel.ekyc.repository.AgreementRepository
import co.dalvevel.ekyc.repository.KycRepository
import co.dalvevel.ekyc.storage.DataProvider
import co.dalvevel.ekyc.storage.ImageStorage
import co.dalvevel.ekyc.ui.kyc.camera.CameraViewModel
import co.dalvevel.ekyc.viewmodel.DashboardViewModel
import co.dalvevel.ekyc.viewmodel.HomeViewModel
import co.dalvevel.ekyc.viewmodel.KycViewModel
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.dsl.module

/** What the module's classes get from Koin. */
object AppModules {
    private val data = module {
        single { KycApi.create() }
        single { KycDatabase(androidContext()) }
        single { KycRepository(get()) }
        single { AgreementRepository(get()) }
        single { DataProvider(androidContext()) }
        single { ImageStorage(androidContext().filesDir) }
        single { EventBus.getDefault() }
        // Declared as single rather than viewModel, so every requester shares one CameraViewModel
        // for the whole Koin context.
        single { CameraViewModel(get()) }
    }

    private val screens = module {
        viewModel { KycViewModel(get(), get(), get(), get(), androidContext()) }
        viewModel { DashboardViewModel(get(), get()) }
        viewModel { HomeViewModel(get()) }
        viewModel { RegisterViewModel(get(), get()) }
    }

    @JvmField
    val modules: List<Module> = listOf(data, screens)
}
