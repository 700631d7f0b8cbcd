package stubserver

/** What tests read of a server's state: an ad's tap count, the analytics records as "page|event|duration". */
fun StubServer.adClicks(id: String): Int = db.ads.first { it.id == id }.clicks

fun StubServer.analytics(): List<String> = db.analytics.map { "${it.page}|${it.event}|${it.duration}" }

/** Runs [block] while the backend has no message categories. */
fun StubServer.noMessageTypes(block: () -> Unit) {
    val types = db.messageTypes.toList()
    db.messageTypes.clear()
    try { block() } finally { db.messageTypes.addAll(types) }
}
