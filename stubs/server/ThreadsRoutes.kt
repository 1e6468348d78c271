// Stand-in for the chat server: the paths of the threads area.
package chat.inorivoice.stub

fun Routes.installThreads() {
}
