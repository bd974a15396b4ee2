/*
 * Resumes the given player; run only delegates to its resume method.
 */
package unnamed

class PlayerResumeTask(
    private val player: BasePlayer
) {

    suspend fun run() {
        player.resume()
    }
}
