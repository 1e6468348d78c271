/*
 * Names every icon the app draws, each a plain Material icon with the same meaning, so callers
 * write InoriIcons.close instead of choosing a Material style and importing it. Icons with a
 * direction come from the auto-mirrored set, so they flip in right-to-left layouts. Each getter
 * returns the one cached vector of its Material icon, so comparing two reads with == holds.
 */
package chat.inorivoice.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material.icons.automirrored.filled.StopScreenShare
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.HeadsetOff
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Monitor
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Every entry is a getter with no backing field. Touching InoriIcons therefore builds no vector;
 * each read looks up its Material icon at that moment.
 */
object InoriIcons {
    val add: ImageVector get() = Icons.Filled.Add
    val adminPanelSettings: ImageVector get() = Icons.Filled.AdminPanelSettings
    val attachFile: ImageVector get() = Icons.Filled.AttachFile
    /**
     * The app-facing name drops the Material name's "Arrow".
     */
    val back: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    /**
     * The name is shortened from CalendarMonth. Callers never see which calendar variant is used.
     */
    val calendar: ImageVector get() = Icons.Filled.CalendarMonth
    val call: ImageVector get() = Icons.Filled.Call
    val callEnd: ImageVector get() = Icons.Filled.CallEnd
    /**
     * This is the only entry taken from the Outlined set; every other entry is Filled or
     * AutoMirrored Filled.
     */
    val chatBubbleOutline: ImageVector get() = Icons.Outlined.ChatBubbleOutline
    val check: ImageVector get() = Icons.Filled.Check
    val chevronRight: ImageVector get() = Icons.Filled.ChevronRight
    val clear: ImageVector get() = Icons.Filled.Clear
    val close: ImageVector get() = Icons.Filled.Close
    val cloudOff: ImageVector get() = Icons.Filled.CloudOff
    val contentCopy: ImageVector get() = Icons.Filled.ContentCopy
    val delete: ImageVector get() = Icons.Filled.Delete
    val download: ImageVector get() = Icons.Filled.Download
    val edit: ImageVector get() = Icons.Filled.Edit
    val expandMore: ImageVector get() = Icons.Filled.ExpandMore
    val explore: ImageVector get() = Icons.Filled.Explore
    val forum: ImageVector get() = Icons.Filled.Forum
    val fullscreen: ImageVector get() = Icons.Filled.Fullscreen
    val graphicEq: ImageVector get() = Icons.Filled.GraphicEq
    val group: ImageVector get() = Icons.Filled.Group
    val groups: ImageVector get() = Icons.Filled.Groups
    /**
     * The app name says headphone, but the icon is Material's HeadsetOff. Its counterpart just
     * below uses Headphones.
     */
    val headphoneOff: ImageVector get() = Icons.Filled.HeadsetOff
    val headphones: ImageVector get() = Icons.Filled.Headphones
    val link: ImageVector get() = Icons.Filled.Link
    val lock: ImageVector get() = Icons.Filled.Lock
    /**
     * Login and logout point in a direction, so both come from the auto-mirrored set, like back
     * and reply.
     */
    val login: ImageVector get() = Icons.AutoMirrored.Filled.Login
    val logout: ImageVector get() = Icons.AutoMirrored.Filled.Logout
    val mail: ImageVector get() = Icons.Filled.Mail
    val mic: ImageVector get() = Icons.Filled.Mic
    val micOff: ImageVector get() = Icons.Filled.MicOff
    val monitor: ImageVector get() = Icons.Filled.Monitor
    val musicNote: ImageVector get() = Icons.Filled.MusicNote
    val notificationsNone: ImageVector get() = Icons.Filled.NotificationsNone
    val pause: ImageVector get() = Icons.Filled.Pause
    val person: ImageVector get() = Icons.Filled.Person
    val personAdd: ImageVector get() = Icons.Filled.PersonAdd
    val photoLibrary: ImageVector get() = Icons.Filled.PhotoLibrary
    /**
     * play maps to PlayArrow, while pause keeps its Material name.
     */
    val play: ImageVector get() = Icons.Filled.PlayArrow
    val policy: ImageVector get() = Icons.Filled.Policy
    val pushPin: ImageVector get() = Icons.Filled.PushPin
    val refresh: ImageVector get() = Icons.Filled.Refresh
    val reply: ImageVector get() = Icons.AutoMirrored.Filled.Reply
    val schedule: ImageVector get() = Icons.Filled.Schedule
    /**
     * Both screen-share icons are taken auto-mirrored, so starting and stopping a share flip
     * together in right-to-left layouts.
     */
    val screenShare: ImageVector get() = Icons.AutoMirrored.Filled.ScreenShare
    val search: ImageVector get() = Icons.Filled.Search
    val settings: ImageVector get() = Icons.Filled.Settings
    val stopScreenShare: ImageVector get() = Icons.AutoMirrored.Filled.StopScreenShare
    val tag: ImageVector get() = Icons.Filled.Tag
    val translate: ImageVector get() = Icons.Filled.Translate
    val videocam: ImageVector get() = Icons.Filled.Videocam
    val videocamOff: ImageVector get() = Icons.Filled.VideocamOff
    /**
     * Both volume icons are auto-mirrored, while the microphone, camera and headset icons above
     * are not.
     */
    val volumeOff: ImageVector get() = Icons.AutoMirrored.Filled.VolumeOff
    val volumeUp: ImageVector get() = Icons.AutoMirrored.Filled.VolumeUp
}
