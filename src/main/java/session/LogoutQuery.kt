package session

import java.io.Serializable

/** The body of a sign-out; the session is named by the request's own headers. */
class LogoutQuery : Serializable
