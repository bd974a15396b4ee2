package unnamed

/** A player drawing on the main screen's surface: any Player. */
typealias SurfacePlayer = Player
