package stubserver

/** What tests read of a server's state: an ad's tap count, the analytics records as "page|event|duration". */
fun StubServer.adClicks(id: String): Int = db.ads.first { it.id == id }.clicks

fun StubServer.analytics(): List<String> = db.analytics.map { "${it.page}|${it.event}|${it.duration}" }
