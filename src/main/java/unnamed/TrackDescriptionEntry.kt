package unnamed

/** A native (libVLC) track description: its id and name. */
data class TrackDescriptionEntry(val id: Int, val name: String?)
