/*
 * An Exception subclass that carries just a message and adds no other state.
 */
package dordarex.desktop.platform

class FfmpegError(message: String) : Exception(message)
