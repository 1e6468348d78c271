// Stand-in for the chat server: the paths of the community events area.
package chat.inorivoice.stub

fun Routes.installEvents() {
}
