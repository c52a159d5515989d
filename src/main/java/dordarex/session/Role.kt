/*
 * The two session roles, DIRECTOR and EDITOR, as a closed set.
 */
package dordarex.session

enum class Role { DIRECTOR, EDITOR }
