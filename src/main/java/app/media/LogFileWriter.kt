/*
 * Checks for, creates and writes plain text files with java.io. Each write returns true or false
 * instead of throwing, and writeFileInDirectory creates the folder before writing into it.
 */
package app.media

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter

object LogFileWriter
{
    fun fileExists(filePath: String?): Boolean
    {
        if (filePath == null)
        {
            return false
        }
        val file = File(filePath)
        return file.exists()
    }

    fun ensureDirectory(path: String): Boolean
    {
        val file = File(path)
        // True when a directory is already there or mkdirs creates it; a plain file at that path
        // makes it false.
        return file.exists() && file.isDirectory || file.mkdirs()
    }

    fun writeFile(path: String, data: String): Boolean
    {
        try
        {
            val file = File(path)
            // An existing file is kept here, and the stream below overwrites its content from the
            // start.
            file.createNewFile()
            val fileWriter = FileOutputStream(file)
            val myOutWriter = OutputStreamWriter(fileWriter)
            myOutWriter.append(data)
            myOutWriter.close()
            fileWriter.close()
        }
        catch (ex: Exception)
        {
            // Any I/O error, such as a missing folder, gives false.
            return false
        }

        return true
    }

    fun writeFileInDirectory(basePath: String, fileName: String, data: String): Boolean
    {
        // The && skips the write when the directory can't be created.
        return ensureDirectory(basePath) && writeFile("$basePath/$fileName", data)
    }
}
