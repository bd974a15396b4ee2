/*
 * Describes one remote-control server and turns its UDP datagrams into key actions.
 * RemoteControlServer holds the settings a listener needs and the job that runs it.
 * ReceiveKeyActionBlock is one receive step: it answers discovery, checks the password and
 * resolves the key through the remote's bindings. An ignored datagram and a receive timeout both
 * yield null, so the caller can simply loop.
 */
package unnamed

import com.fasterxml.jackson.databind.ObjectMapper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import timber.log.Timber

/**
 * A remote-control server listening on UDP port 9999 of [address] (null: every address) while its
 * [job] runs. Datagrams are UTF-8 JSON:
 * `{"remote": name, "password": rc_password, "keyCode": 23, "press": 0|1|2}` (0 key down,
 * 1 key up, 2 long press; the default is 0) sends a key to the portal, mapped through the
 * remote's bindings; `{"discover": true}` is answered with `{"name": rc_device_name}`.
 */
class RemoteControlServer(
  @JvmField val id: Int,
  @JvmField val address: InetAddress?,
  @JvmField val deviceName: String,
  @JvmField val password: String,
  @JvmField val mapping: RemoteMapping,
) {
  @JvmField var job: Job? = null

  fun cancel(cause: kotlinx.coroutines.CancellationException?) {
    job?.cancel(cause)
  }

  companion object {
    /**
     * One Jackson mapper, shared by every server, reads and writes all datagrams.
     */
    @JvmField val mapper = ObjectMapper()
  }
}

/** Receives one datagram (or times out) and turns it into the [KeyAction] to send, if any. */
class ReceiveKeyActionBlock(
  private val socket: DatagramSocket,
  private val owner: RemoteControlServer,
  @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> KeyAction? {

  override suspend fun invoke(scope: CoroutineScope): KeyAction? {
    // The socket discards whatever of a longer datagram does not fit the 2048 bytes.
    val packet = DatagramPacket(ByteArray(2048), 2048)
    try {
      socket.receive(packet)
    } catch (e: SocketTimeoutException) {
      return null
    }
    val json = try {
      RemoteControlServer.mapper.readTree(packet.data, 0, packet.length)
    } catch (e: Exception) {
      Timber.w("Bad remote control datagram: %s", e.message)
      return null
    }
    // Discovery is answered before the password check, so a client can find the device without the
    // password; a missing field reads as false.
    if (json.path("discover").asBoolean()) {
      val reply = RemoteControlServer.mapper.writeValueAsBytes(mapOf("name" to owner.deviceName))
      socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
      return null
    }
    // An empty configured password skips the check.
    if (owner.password.isNotEmpty() && json.path("password").asText() != owner.password) {
      Timber.w("Remote control datagram with a wrong password from %s", packet.address)
      return null
    }
    // A missing keyCode reads as 0, and a missing press as 0, key down.
    val keyCode = json.path("keyCode").asInt()
    val press = json.path("press").asInt(0)
    // press picks the binding slot. With no binding, a key down sends the raw code, e.g.
    // {"keyCode":23} gives KeyAction(23). An unbound key up or long press, and a press outside
    // 0..2, give null.
    val action = owner.mapping.devices[json.path("remote").asText()]?.getAction(press, keyCode)
      ?: if (press == 0) KeyAction(keyCode) else null
    // A binding to IGNORE_KEY_ACTION swallows the key.
    return action.takeIf { it !== SpecialKeyAction.IGNORE_KEY_ACTION }
  }
}
