/*
 * The run command's console (tools/run-app.sh), not a test: MainActivity runs under Robolectric in
 * the device's place against the chat server the script started. After each line it prints what the app handed to
 * another app (→ action address type) and what the screen shows (texts, [buttons], [fields: value]), and takes one of:
 *   tap TEXT  |  hold TEXT  |  press TEXT  |  release  |  pull TEXT  |  swipe TEXT  |  scroll TEXT  |  link TEXT  |
 *   check TEXT  |  drag TEXT PIXELS  |  type LABEL = VALUE  |  clear LABEL  |  allow  |  deny  |  pick PATH  |
 *   open URL  |  back  |  restart  |  show  |  quit
 * A verb naming a node takes a text or a label, in the topmost window first, a node that can be clicked before a title
 * of the same text, and brings it into view; while a dialog or sheet is open, only it takes them, and back closes the
 * topmost window first. hold is a long press, press/release hold the node down and let it go,
 * pull pulls down to refresh (a test tag serves too), swipe is the message's reply swipe, scroll finds the node in a
 * list or a scrolling column, link taps the part of a text that reads TEXT, drag long-presses the node and moves it
 * down by PIXELS (up when negative), check ticks or unticks the checkbox or switch in the row that holds TEXT, clear
 * empties a field. allow and deny answer the system's pending prompt (a permission request or the
 * screen-capture prompt), pick answers the open file picker with the file at PATH as a document with its name and type
 * (a folder picker with that folder, whose documents it creates), open delivers a link as one tapped in another app is,
 * restart starts the app again as after its process ended. What the app copies (⧉ text), its toasts (toast: text) and
 * the interface sounds it plays (♪ clip), which load as on a device, are printed as they happen. Time passes as on a
 * device, played media has media info, and the device has a front camera and picture in picture (while in it, back
 * expands the picture again).
 */
package chat.inorivoice.android

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.database.MatrixCursor
import android.hardware.Camera
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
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
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.io.FileOutputStream
import java.net.URLConnection
import java.time.Duration
import kotlin.math.abs
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlaybackCaptureAudioManager::class, InputSurfaceCodec::class, MuxedFileExtractor::class, AudibleSoundPool::class])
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
        val clipboard = rule.activity.getSystemService(ClipboardManager::class.java)!!
        clipboard.addPrimaryClipChangedListener { println("⧉ ${clipboard.primaryClip?.getItemAt(0)?.text}") }
        var toasts = 0
        // The scenario follows the activity only while it holds the intent it was started with; a link sets another.
        val launch = rule.activity.intent
        val input = System.`in`.bufferedReader()
        while (true) {
            settle()
            pictureInPicture()
            generateSequence { shadowOf(rule.activity.application).nextStartedActivity }
                .forEach { println(listOfNotNull("→", it.action ?: it.component?.className, it.dataString, it.type).joinToString(" ")) }
            shadowOf(rule.activity.application).shownToasts.drop(toasts).forEach { println("toast: ${ReflectionHelpers.getField<String>(Shadow.extract(it), "text")}") }
            toasts = shadowOf(rule.activity.application).shownToasts.size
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
                    line == "back" -> back()
                    line.startsWith("open ") -> rule.activityRule.scenario.onActivity {
                        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(text)).addCategory(Intent.CATEGORY_BROWSABLE))
                    }
                    line == "restart" -> {
                        // The process ends, and its connection with it; what it stored stays on the device.
                        (rule.activity.application as InoriApp).apply { model?.rpc?.close() }.model = null
                        rule.activity.intent = launch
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
                    line.startsWith("check ") -> check(text)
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
                    line.startsWith("clear ") -> find(hasText(text).and(hasSetTextAction())).performTextClearance()
                    else -> println("tap|hold|press|pull|swipe|scroll|link|check TEXT | release | drag TEXT PIXELS | type LABEL = VALUE | clear LABEL | allow | deny | pick PATH | open URL | back | restart | show | quit")
                }
            } catch (e: Throwable) {
                println("! ${e.message?.lineSequence()?.firstOrNull()}")
            }
        }
        rule.activity.intent = launch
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
        val uri = if (picker.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) DocumentsContract.buildTreeDocumentUri(PickedDocuments.AUTHORITY, file.path)
            else Uri.Builder().scheme("content").authority(PickedDocuments.AUTHORITY).path(file.path).build()
        if (picker.intent.action == Intent.ACTION_CREATE_DOCUMENT) shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun named(text: String) = hasText(text) or hasContentDescription(text)

    private fun byId(id: Int) = SemanticsMatcher("node $id") { it.id == id }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /** The root of each window, the topmost first. */
    private fun roots(unmerged: Boolean = false) = rule.onAllNodes(isRoot(), unmerged).fetchSemanticsNodes().reversed()

    /** The window's own view: the activity's, a dialog's or a sheet's (a window of its own), or a popup's. */
    private fun SemanticsNode.window() = (root as ViewRootForTest).view.rootView

    /** A dialog or a sheet: the window behind it takes no input while it is open. */
    private fun SemanticsNode.modal() = (window().layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION

    /** The nodes of each window that takes input, the topmost window first: none below an open dialog or sheet. */
    private fun windows(unmerged: Boolean = false) = roots(unmerged).let { roots ->
        roots.take(roots.indexOfFirst { it.modal() }.takeIf { it >= 0 }?.plus(1) ?: roots.size).map { it.all() }
    }

    /** Back goes to the topmost window: a dialog, a sheet or a menu closes; with none open, the activity goes back. */
    private fun back() {
        val top = roots().first().window()
        if (top != rule.activity.window.decorView) listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        else rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    /** The node [matcher] picks as a finger does: in the topmost window first, one that can be clicked first; brought into view. */
    private fun find(matcher: SemanticsMatcher, unmerged: Boolean = false): SemanticsNodeInteraction {
        val node = windows(unmerged).firstNotNullOfOrNull { nodes ->
            nodes.filter { matcher.matches(it) }.let { found -> found.firstOrNull { SemanticsActions.OnClick in it.config } ?: found.firstOrNull() }
        } ?: throw AssertionError("no node shows ${matcher.description}" + if (roots().any { it.modal() }) " in the open dialog, which alone takes input" else "")
        return rule.onNode(byId(node.id), unmerged).apply { runCatching { performScrollTo() } }
    }

    /** Brings the node showing [text] into view in the list or scrolling column that holds it, the topmost window first. */
    private fun scroll(text: String) {
        val lists = windows().flatten().filter { SemanticsActions.ScrollBy in it.config }
        if (lists.none { runCatching { rule.onNode(byId(it.id)).performScrollToNode(named(text)) }.isSuccess }) println("nothing here holds $text")
    }

    /** Ticks or unticks the checkbox or switch in the row that holds [text]: the one level with the text, the nearest first. */
    private fun check(text: String) {
        val label = find(hasText(text)).fetchSemanticsNode()
        val row = label.boundsInRoot
        val box = windows().first { nodes -> nodes.any { it.id == label.id } }
            .filter { SemanticsProperties.ToggleableState in it.config && it.boundsInRoot.center.y in row.top..row.bottom }
            .minByOrNull { abs(it.boundsInRoot.center.x - row.center.x) } ?: throw AssertionError("no checkbox or switch beside $text")
        rule.onNode(byId(box.id)).performClick()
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

/**
 * The device's document provider for what pick answers: the file at the address's path, with its name, size and type;
 * for a picked folder, its tree, whose documents (each named by its file's path) it creates in that folder.
 */
class PickedDocuments : ContentProvider() {
    companion object { const val AUTHORITY = "console.documents" }

    private fun file(uri: Uri) = File(if (uri.pathSegments.firstOrNull() == "tree") uri.pathSegments.last() else uri.path!!)

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        file(uri).let { MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(it.name, it.length())) } }
    override fun getType(uri: Uri): String = URLConnection.guessContentTypeFromName(file(uri).name) ?: "application/octet-stream"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    /** Creates a document in a picked folder, as DocumentsContract.createDocument asks a documents provider to. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:createDocument" || extras == null) return null
        val folder = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
        val document = File(file(folder), extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)!!).apply { createNewFile() }
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(folder, document.path)) }
    }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}

/**
 * Android's SoundPool as on a device: each clip loads a moment after it is asked for (Robolectric's never reports a
 * load, and loads none from an asset), and each sound played is printed (♪ clip).
 */
@Implements(SoundPool::class)
class AudibleSoundPool : ShadowSoundPool() {
    @RealObject private lateinit var pool: SoundPool
    private var listener: SoundPool.OnLoadCompleteListener? = null
    private val clips = mutableMapOf<Int, String>()

    @Implementation
    override fun setOnLoadCompleteListener(listener: SoundPool.OnLoadCompleteListener) {
        super.setOnLoadCompleteListener(listener)
        this.listener = listener
    }

    @Implementation
    protected fun load(clip: AssetFileDescriptor, priority: Int) = loading(1_000 + clips.size, assetAt(clip.startOffset) ?: "sound")

    /** The name of the app's asset that starts at [offset] in its package. */
    private fun assetAt(offset: Long, folder: String = ""): String? = RuntimeEnvironment.getApplication().assets.let { assets ->
        assets.list(folder).orEmpty().firstNotNullOfOrNull { name ->
            val path = "$folder/$name".removePrefix("/")
            if (runCatching { assets.openFd(path).use { it.startOffset } }.getOrNull() == offset) name.substringBeforeLast(".") else assetAt(offset, path)
        }
    }

    @Implementation
    override fun load(context: Context, resId: Int, priority: Int) = loading(super.load(context, resId, priority), context.resources.getResourceEntryName(resId))

    private fun loading(id: Int, clip: String) = id.also {
        clips[id] = clip
        Handler(Looper.getMainLooper()).post { listener?.onLoadComplete(pool, id, 0) }
    }

    @Implementation
    override fun _play(soundID: Int, leftVolume: Float, rightVolume: Float, priority: Int, loop: Int, rate: Float) =
        super._play(soundID, leftVolume, rightVolume, priority, loop, rate).also { println("♪ ${clips[soundID]}") }
}
