/*
 * Names the invite operations whose failure InviteManagerState records.
 */
package chat.inorivoice.android

enum class InviteOperation { LOAD, CREATE, CHANGE_STATUS, REVOKE }
