package app.dto

import java.io.Serializable

/**
 * A class which containg all version information.
 *
 * @property title Title of the version.
 * @property version Value of the version.
 * @property contents List of detailed information about the version.
 */
class VersionInfo(
    val title: String = "",
    val version: VersionDto = VersionDto(),
    val contents: List<VersionContent> = emptyList()
) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VersionInfo) return false

        if (title != other.title) return false
        // Version and contents compare through their own equals; list equality is order sensitive.
        if (version != other.version) return false
        if (contents != other.contents) return false

        return true
    }

    /**
     * Hash uses the list's content hash, so it changes whenever contents change.
     */
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + contents.hashCode()
        return result
    }

    override fun toString(): String {
        // Label reads VersionInfoDto, not the class name.
        return "VersionInfoDto(title=$title, version=$version, contents=$contents)"
    }
}
