/*
 * The run command's console (tools/run-app.sh), not a test: MainActivity runs under Robolectric in
 * the device's place against the chat server the script started. After each line it prints what the app handed to
 * another app (→ action address type) and what the screen shows (texts, [buttons], [fields: value]), and takes one of:
 *   tap TEXT  |  hold TEXT  |  press TEXT  |  release  |  pull TEXT  |  swipe TEXT  |  scroll TEXT  |  link TEXT  |
 *   drag TEXT PIXELS  |  type LABEL = VALUE  |  allow  |  deny  |  pick PATH  |  back  |  restart  |  show  |  quit
 * A verb naming a node takes a text or a label, in the topmost window first, a node that can be clicked before a title
 * of the same text, and brings it into view. hold is a long press, press/release hold the node down and let it go,
 * pull pulls down to refresh (a test tag serves too), swipe is the message's reply swipe, scroll finds the node in a
 * list or a scrolling column, link taps the part of a text that reads TEXT, drag long-presses the node and moves it
 * down by PIXELS (up when negative). allow and deny answer the system's pending prompt (a permission request or the
 * screen-capture prompt), pick answers the open file picker with the file at PATH as a document with its name and type,
 * restart starts the app again as after its process ended. Time passes as on a device, played media has media info, and
 * the device has a front camera and picture in picture (while in it, back expands the picture again).
 */
package chat.inorivoice.android

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileOutputStream
import java.net.URLConnection
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaybackCaptureAudioManager::class, InputSurfaceCodec::class, MuxedFileExtractor::class])
class ConsoleRun {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // The device has picture in picture, as a phone does.
        shadowOf(rule.activity.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        Robolectric.setupContentProvider(PickedDocuments::class.java, PickedDocuments.AUTHORITY)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        val input = System.`in`.bufferedReader()
        while (true) {
            settle()
            pictureInPicture()
            generateSequence { shadowOf(rule.activity.application).nextStartedActivity }
                .forEach { println(listOfNotNull("→", it.action ?: it.component?.className, it.dataString, it.type).joinToString(" ")) }
            show()
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val text = line.substringAfter(" ")
            try {
                when {
                    line == "quit" -> break
                    line == "show" -> Unit
                    line == "allow" || line == "deny" -> answer(line == "allow")
                    line.startsWith("pick ") -> pick(File(text).absoluteFile)
                    line == "back" && rule.activity.isInPictureInPictureMode -> ReflectionHelpers.setField(shadowOf(rule.activity), "isInPictureInPictureMode", false)
                    line == "back" -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                    line == "restart" -> {
                        // The process ends, and its connection with it; what it stored stays on the device.
                        (rule.activity.application as InoriApp).apply { model?.rpc?.close() }.model = null
                        rule.activityRule.scenario.recreate()
                    }
                    line.startsWith("tap ") -> find(named(text)).performClick()
                    line.startsWith("hold ") -> find(named(text)).performTouchInput { longClick() }
                    line.startsWith("press ") -> held = find(named(text)).apply { performTouchInput { down(center) } }.fetchSemanticsNode().id
                    line == "release" -> rule.onNode(byId(checkNotNull(held) { "nothing is pressed" })).performTouchInput { up() }.also { held = null }
                    line.startsWith("pull ") -> find(named(text) or hasTestTag(text)).performTouchInput { swipeDown(durationMillis = 1_000) }
                    line.startsWith("swipe ") -> find(named(text)).performTouchInput { swipeLeft(endX = right - 150.dp.toPx()) }
                    line.startsWith("scroll ") -> scroll(text)
                    line.startsWith("link ") -> link(text)
                    line.startsWith("drag ") -> find(named(text.substringBeforeLast(" "))).performTouchInput {
                        down(center)
                        move(viewConfiguration.longPressTimeoutMillis + 100)
                        repeat(10) { moveBy(Offset(0f, text.substringAfterLast(" ").toFloat() / 10)) }
                        up()
                    }
                    line.startsWith("type ") && "=" in line -> {
                        val (label, value) = text.split("=", limit = 2).map { it.trim() }
                        find(hasText(label).and(hasSetTextAction())).performTextInput(value)
                    }
                    else -> println("tap|hold|press|pull|swipe|scroll|link TEXT | release | drag TEXT PIXELS | type LABEL = VALUE | allow | deny | pick PATH | back | restart | show | quit")
                }
            } catch (e: Throwable) {
                println("! ${e.message?.lineSequence()?.firstOrNull()}")
            }
        }
    }

    /** The node that press holds down. */
    private var held: Int? = null
    private var inPicture = false

    /** Tells the activity that it entered or left picture in picture, as Android does. */
    private fun pictureInPicture() {
        val activity = rule.activity
        if (activity.isInPictureInPictureMode == inPicture) return
        inPicture = activity.isInPictureInPictureMode
        activity.onPictureInPictureModeChanged(inPicture, activity.resources.configuration)
    }

    /**
     * Answers the system's pending prompt as a user who allows or refuses it: a permission request (through the
     * system's answer, which ends the request), or the screen-capture prompt, whose foreground service runs as Android's does.
     */
    private fun answer(allowed: Boolean) {
        val activity = rule.activity
        val prompt = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "nothing to answer" }.intent
        if (prompt.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
            val names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            if (allowed) shadowOf(activity.application).grantPermissions(*names)
            val results = IntArray(names.size) { if (allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
            return
        }
        if (!allowed) return shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null)
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, allowedCaptureResult())
        repeat(50) {
            settle()
            val service = shadowOf(activity.application).nextStartedService
            if (service?.component?.className == ScreenShareService::class.java.name) {
                Robolectric.buildService(ScreenShareService::class.java, service).create().startCommand(0, 1)
                return
            }
        }
    }

    /** Answers the open file picker with [file], as a document: the one to open, or the one a save picker writes. */
    private fun pick(file: File) {
        val activity = rule.activity
        val picker = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no picker is open" }
        val uri = Uri.Builder().scheme("content").authority(PickedDocuments.AUTHORITY).path(file.path).build()
        if (picker.intent.action == Intent.ACTION_CREATE_DOCUMENT) shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun named(text: String) = hasText(text) or hasContentDescription(text)

    private fun byId(id: Int) = SemanticsMatcher("node $id") { it.id == id }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /** The nodes of each window, the topmost window first. */
    private fun windows(unmerged: Boolean = false) = rule.onAllNodes(isRoot(), unmerged).fetchSemanticsNodes().reversed().map { it.all() }

    /** The node [matcher] picks as a finger does: in the topmost window first, one that can be clicked first; brought into view. */
    private fun find(matcher: SemanticsMatcher, unmerged: Boolean = false): SemanticsNodeInteraction {
        val node = windows(unmerged).firstNotNullOfOrNull { nodes ->
            nodes.filter { matcher.matches(it) }.let { found -> found.firstOrNull { SemanticsActions.OnClick in it.config } ?: found.firstOrNull() }
        } ?: throw AssertionError("no node shows ${matcher.description}")
        return rule.onNode(byId(node.id), unmerged).apply { runCatching { performScrollTo() } }
    }

    /** Brings the node showing [text] into view in the list or scrolling column that holds it, the topmost window first. */
    private fun scroll(text: String) {
        val lists = windows().flatten().filter { SemanticsActions.ScrollBy in it.config }
        if (lists.none { runCatching { rule.onNode(byId(it.id)).performScrollToNode(named(text)) }.isSuccess }) println("nothing here holds $text")
    }

    /** Taps the part of a shown text that reads [part]: a link, a mention, a channel link or a spoiler. */
    private fun link(part: String) {
        val node = find(hasText(part, substring = true) and SemanticsMatcher.keyIsDefined(SemanticsActions.GetTextLayoutResult), unmerged = true)
        val layout = mutableListOf<TextLayoutResult>().also { node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it) }[0]
        val box = layout.getBoundingBox(layout.layoutInput.text.indexOf(part) + part.length / 2)
        node.performTouchInput { click(box.center) }
    }

    private var clock = System.nanoTime()

    /** Lets the app's coroutines and the server's answers run for a moment; the device's clock and Compose's move on with the time that passed. */
    private fun settle() = repeat(15) {
        rule.waitForIdle()
        Thread.sleep(100)
        val passed = (System.nanoTime() - clock) / 1_000_000
        clock += passed * 1_000_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed))
        rule.mainClock.advanceTimeBy(passed)
    }

    private fun show() {
        println(if (inPicture) "──────── picture in picture (back expands it) ────────" else "──────── screen ────────")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { describe(it) }
    }

    private fun describe(node: SemanticsNode) {
        val config = node.config
        val text = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val field = config.getOrNull(SemanticsProperties.EditableText)
        when {
            field != null -> println("[${text.orEmpty()}: $field]")
            text != null && SemanticsActions.OnClick in config -> println("[$text]")
            text != null -> println(text)
        }
        node.children.forEach { describe(it) }
    }
}

/** The device's document provider for what pick answers: the file at the address's path, with its name, size and type. */
class PickedDocuments : ContentProvider() {
    companion object { const val AUTHORITY = "console.documents" }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        File(uri.path!!).let { MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(it.name, it.length())) } }
    override fun getType(uri: Uri): String = URLConnection.guessContentTypeFromName(uri.path) ?: "application/octet-stream"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.parseMode(mode))
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
