package dordarex.desktop.platform

import dordarex.desktop.AppDirs
import dordarex.session.MusicLibrary
import java.io.File

/** Desktop materializes bundled music to a file path the native player can open. */
object MusicTracks {
  val directory: File
    get() = File(AppDirs.localData, "tracks").also { it.mkdirs() }

  fun file(mood: MusicLibrary.Mood, into: File = directory): File? {
    val name = MusicLibrary.fileName(mood)
    val file = File(into, name)
    // A null class loader yields no track rather than failing.
    val loader = MusicTracks::class.java.classLoader ?: return null
    val bytes = loader
      .getResourceAsStream(MusicLibrary.resourcePath(mood))
      ?.use { it.readBytes() }
      ?: return null
    // Only size is compared, so an existing file of the same length is reused without rewriting;
    // any size mismatch rewrites it.
    if (!file.isFile || file.length() != bytes.size.toLong()) {
      file.parentFile?.mkdirs()
      // Write to a sibling temp then rename into place, so a reader never
      // sees a half-written track.
      val temp = File(into, "$name.part")
      temp.writeBytes(bytes)
      if (!temp.renameTo(file)) {
        // Rename refused: delete the existing target and retry once,
        // then drop the temp and skip if it still failed.
        file.delete()
        if (!temp.renameTo(file)) {
          temp.delete()
          return null
        }
      }
    }
    return file
  }
}
