// Stand-in for the chat server: the paths of the settings (account data, installations) area.
package chat.inorivoice.stub

fun Routes.installSettings() {
}
