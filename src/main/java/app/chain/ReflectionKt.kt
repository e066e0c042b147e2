/*
 * Reflection helpers that find a public method by name, and invoke methods or set fields while
 * ignoring access and invocation failures.
 */
package app.chain

import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Searches public methods, inherited ones included, and takes the first name match, so with
 * overloads the one picked is not fixed; returns null if none matches.
 */
fun Class<*>.findMethod(methodName: String): Method? {
    return methods.find { method ->
        method.name == methodName
    }?.also { method ->
        method.isAccessible = true
    }
}

/**
 * On a null receiver this does nothing.
 */
fun Method?.invokeQuietly(target: Any, vararg args: Any) {
    try {
        this?.invoke(target, *args)
    } catch (ignore: IllegalAccessException) {
    } catch (ignore: InvocationTargetException) {
    }
}

fun Field.setFieldQuietly(obj: Any, value: Any) {
    try {
        this.set(obj, value)
    } catch (ignore: IllegalAccessException) {
    }
}
