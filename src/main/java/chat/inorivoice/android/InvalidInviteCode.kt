/*
 * An IllegalArgumentException subtype with no message that marks an invalid invite code.
 */
package chat.inorivoice.android

class InvalidInviteCode : IllegalArgumentException()
