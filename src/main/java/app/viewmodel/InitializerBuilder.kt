/*
 * Collects ViewModel initializers in the order they are added and turns them into an
 * InitializerViewModelFactory.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class InitializerBuilder() {
    val initializers: MutableList<Initializer<*>> = mutableListOf()

    fun build(): ViewModelProvider.Factory {
        // Copies the list into an array, so initializers added later do not reach a factory that
        // was already built.
        return InitializerViewModelFactory(*initializers.toTypedArray())
    }

    fun <T : ViewModel> addInitializer(clazz: KClass<T>, initializer: (extras: CreationExtras) -> T) {
        // Stores the Java class, since the factory compares against Class objects.
        initializers.add(Initializer(clazz.java, initializer));
    }
}
