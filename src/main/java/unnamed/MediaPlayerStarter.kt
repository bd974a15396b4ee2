package unnamed

import kotlinx.coroutines.flow.callbackFlow

class MediaPlayerStarter(
    private val mediaPlayerStarterOwner: MediaPlayerStarterOwner
) {

    suspend fun run() {
        val statePublisher = (mediaPlayerStarterOwner.mediaPlayerHelper as MediaPlayerHelper).statePublisher
        val producer = MediaPlayerStateProducer(statePublisher, null)
        // The callback flow's default buffer, with the producer suspending when it is full.
        val flow = callbackFlow(producer)
        val collector = MediaPlayerStateCollector(mediaPlayerStarterOwner, 3)
        // Suspends until the flow completes or the caller is cancelled.
        flow.collect(collector)
    }
}
