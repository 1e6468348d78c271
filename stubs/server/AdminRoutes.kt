// Stand-in for the chat server: the paths of the community administration area.
package chat.inorivoice.stub

fun Routes.installAdmin() {
}
