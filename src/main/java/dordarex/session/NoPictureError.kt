/*
 * Error that names the source whose picture could not be read.
 */
package dordarex.session

class NoPictureError(val sourceID: String) : Exception("读不到画面：$sourceID")
