/*
 * Open base with no members, through which subclasses inherit Serializable.
 */
package app.dto

import java.io.Serializable

open class SerializableMarker : Serializable
