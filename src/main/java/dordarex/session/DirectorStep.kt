package dordarex.session

/**
 * One step in the in-progress plan: the tool the Director called and a line
 * of what it did.
 */
data class DirectorStep(val tool: String, val summary: String)
