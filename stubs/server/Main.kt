// Stand-in for the chat server: command-line entry point. Starts StubServer on 127.0.0.1 at the port
// given as the first argument (default 8787), prints its URL and blocks until killed.
// -Dinori.serverPassword=<pw> turns the access password on;
// -Dinori.release=<version>:<build> announces a newer app release; -Dinori.fileLifetime=<seconds> sets how long a
// private file's address works (60 by default here, so its renewal is reached in a run).
package chat.inorivoice.stub

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 8787
    val store = Store.load()
    System.getProperty("inori.serverPassword")?.takeIf { it.isNotEmpty() }?.let { store.serverPassword = it }
    System.getProperty("inori.release")?.split(":")?.takeIf { it.size == 2 }?.let { store.publishRelease(it[0], it[1].toInt()) }
    store.fileLifetime = (System.getProperty("inori.fileLifetime")?.toLongOrNull() ?: 60) * 1000
    val server = StubServer(store).start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
    println(server.url)
    Thread.currentThread().join()
}
