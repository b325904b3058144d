/*
 * Loads and saves one serializable value as a JSON file. When the file is missing or fails to
 * decode, load logs this and returns the default. save creates the folder first and then
 * overwrites the whole file.
 */
package ge.devtool.app.storage

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** One value kept as JSON in the file [fileName] inside [folder]. */
class ConfigStore<T>(
    fileName: String,
    private val serializer: KSerializer<T>,
    private val default: T,
    folder: File,
) {
    private val file = File(folder, fileName)

    /** The stored value; [default] when the file is missing or can't be read. */
    fun load(): T {
        if (!file.isFile) {
            AppLogger.i("ConfigStore", "No ${file.path} yet; using the default")
            return default
        }
        return try {
            Json.decodeFromString(serializer, file.readText())
        } catch (e: Exception) {
            AppLogger.w("ConfigStore", "Couldn't read ${file.path}; using the default", e)
            default
        }
    }

    fun save(value: T) {
        // Creates the folder on the first save.
        file.parentFile?.mkdirs()
        file.writeText(Json.encodeToString(serializer, value))
    }
}
