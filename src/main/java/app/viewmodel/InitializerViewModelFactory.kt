/*
 * Creates ViewModels by finding the initializers whose class equals the requested one and running
 * their lambdas with the given extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class InitializerViewModelFactory(private vararg val initializers: Initializer<*>) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var vm: T? = null;
        // the last matching initializer wins
        for (f in initializers) {
            // Every matching initializer is run, not only the last one, because the loop never
            // stops early.
            if (f.clazz == modelClass) {
                val o = f.initializer(extras)
                vm = if (o is ViewModel) o as T else null
            }
        }
        // A class with no registered initializer fails here with IllegalArgumentException.
        vm ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        return vm
    }
}
