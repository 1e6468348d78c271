// Stand-in for the chat server: the paths of the channel management area.
package chat.inorivoice.stub

fun Routes.installChannelAdmin() {
}
