/*
 * Stand-in for Play services' Wearable API (the Wearable Data Layer), which needs Google Play
 * services on a watch paired with a phone. Only the members this app calls are here. Behind them
 * stands Phone, one in-memory phone shared by every client of the process: it records what the
 * watch sends, answers with its connected nodes, delivers messages to the added listeners and can
 * make sends fail. Every call returns a completed Task from play-services-tasks.
 */
package com.google.android.gms.wearable

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList

object Wearable {
    fun getMessageClient(context: Context) = MessageClient()
    fun getNodeClient(context: Context) = NodeClient()
}

interface Node {
    val id: String
}

interface MessageEvent {
    val path: String
    val data: ByteArray
}

class MessageClient {
    fun interface OnMessageReceivedListener {
        fun onMessageReceived(event: MessageEvent)
    }

    fun addListener(listener: OnMessageReceivedListener): Task<Void?> {
        Phone.listeners.add(listener)
        return Tasks.forResult(null)
    }

    fun removeListener(listener: OnMessageReceivedListener): Task<Boolean> =
        Tasks.forResult(Phone.listeners.remove(listener))

    /** Hands the message to the phone; the Task's result is the message's number. */
    fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> {
        Phone.failure?.let { return Tasks.forException(IllegalStateException(it)) }
        Phone.sent.add(nodeId to path)
        return Tasks.forResult(Phone.sent.size)
    }
}

class NodeClient {
    val connectedNodes: Task<List<Node>> get() = Tasks.forResult(Phone.nodes.toList())
}

/** The in-memory phone behind every client. */
object Phone {
    val phoneNode = object : Node { override val id = "phone" }
    /** Each message the watch sent, as node id and path, in order. */
    val sent: MutableList<Pair<String, String>> = CopyOnWriteArrayList()
    val nodes: MutableList<Node> = CopyOnWriteArrayList(listOf(phoneNode))
    val listeners: MutableList<MessageClient.OnMessageReceivedListener> = CopyOnWriteArrayList()
    /** While set, every send fails with an exception carrying this message. */
    @Volatile var failure: String? = null

    /** Sends a message from the phone to the watch's listeners, on the main thread. */
    fun deliver(path: String, data: ByteArray = ByteArray(0)) {
        val event = object : MessageEvent {
            override val path = path
            override val data = data
        }
        Handler(Looper.getMainLooper()).post { listeners.forEach { it.onMessageReceived(event) } }
    }

    /** Back to one connected phone, nothing sent, no failure. */
    fun reset() {
        sent.clear()
        nodes.clear()
        nodes.add(phoneNode)
        failure = null
    }
}
