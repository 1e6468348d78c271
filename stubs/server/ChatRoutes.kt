// Stand-in for the chat server: the paths of the chat area.
package chat.inorivoice.stub

fun Routes.installChat() {
}
