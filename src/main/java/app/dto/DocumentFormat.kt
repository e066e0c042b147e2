/*
 * Enumerates three document formats, each holding its MIME type string in value.
 */
package app.dto

enum class DocumentFormat(val value: String) {
    PDF("application/pdf"),
    HTML("text/html"),
    TEXT("text/plain");

}
