// Stand-in for the chat server: the paths of the screen sharing, watching, remote control and channel tools area.
package chat.inorivoice.stub

fun Routes.installScreen() {
}
