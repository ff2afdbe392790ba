/*
 * An open IOException for a failed file operation, whose text FileMessages.buildMessage builds
 * from the file, dest and reason.
 */
package unnamed

import java.io.File
import java.io.IOException

open class FileOperationException(private val file: File, private val dest: File?, private val reason: String?): IOException(FileMessages.buildMessage(file, dest, reason))
