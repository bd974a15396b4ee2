/*
 * Lists the video projections a player can report, with UNKNOWN covering any other.
 */
package unnamed

enum class VideoProjection { RECTANGULAR, EQUI_RECTANGULAR, CUBE_MAP_LAYOUT_STANDARD, UNKNOWN }
