// Stand-in for the chat server: the paths of the voice (voice state, transports, producers, calls) area.
package chat.inorivoice.stub

fun Routes.installVoice() {
}
