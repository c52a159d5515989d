/*
 * Stages that a scene's production can report, declared in order and ending with DONE.
 */
package dordarex.session

enum class ProductionStage { VOICING, FILMING, DRAWING, CARDING, ENCODING, DONE }
