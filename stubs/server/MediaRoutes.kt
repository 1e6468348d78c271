// Stand-in for the chat server: the paths of the attachments and media area.
package chat.inorivoice.stub

fun Routes.installMedia() {
}
