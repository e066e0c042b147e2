/*
 * Holds the user details from login: names, flags, several token strings, codes and identifiers.
 */
package app.dto

/**
 * bourseCode is the only nullable field and defaults to null, while every other field defaults to
 * an empty string, false or zero.
 */
data class LoginDetailsDto (
    var firstName : String = "",
    var lastName : String = "",
    var isForTest : Boolean = false,
    var isForeign : Boolean = false,
    var token : String = "",
    var accessToken : String = "",
    var accessToken2 : String = "",
    var refreshToken : String = "",
    var bourseCode : String? = null,
    var userName : String = "",
    var clubLevel : Int = 0,
    var personType : Int = 0,
    var hasShortSaleOwner : Boolean = false,
    var uxId : Long = 0L,
    var userIdentifier : String = ""
)
