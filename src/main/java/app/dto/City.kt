/*
 * Serializable value object for a city with its province code and title; every parameter defaults
 * to zero or an empty string, and equality and hash cover all four fields, including the private
 * provinceCode.
 */
package app.dto

import java.io.Serializable

class City(
    val code:Int=0,
    private val provinceCode:Int=0,
    val provinceTitle:String="",
    val title:String="",
): Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is City) return false

        if (code != other.code) return false
        if (provinceCode != other.provinceCode) return false
        if (provinceTitle != other.provinceTitle) return false
        if (title != other.title) return false

        return true
    }

    override fun hashCode(): Int {
        // Starts from code and folds in each later field as 31 * result + field; for example, code
        // 1 and provinceCode 2 give 33 before the titles are added.
        var result = code
        result = 31 * result + provinceCode
        result = 31 * result + provinceTitle.hashCode()
        result = 31 * result + title.hashCode()
        return result
    }

    override fun toString(): String {
        return "CityDto(code=$code, provinceCode=$provinceCode, provinceTitle=$provinceTitle, title=$title)"
    }

}
