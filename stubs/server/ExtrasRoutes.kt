// Stand-in for the chat server: the paths of the extras (pins, bookmarks, search, polls, notifications) area.
package chat.inorivoice.stub

fun Routes.installExtras() {
}
