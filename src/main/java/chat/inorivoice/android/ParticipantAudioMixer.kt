/*
 * Routes each participant's audio and screen-audio track through a pair of volume and enable
 * callbacks, keyed by an identity object. Each state change (attach, deafen, record-only share,
 * refresh) re-runs the same gain-and-enable rule over the affected sinks. This keeps the callbacks
 * matched to the current settings. All public methods are synchronized on the mixer, so they never
 * interleave.
 */
package chat.inorivoice.android

internal class ParticipantAudioMixer(private val level: (Int) -> LocalAudioLevel) {
    private data class Sink(val userId: Int, val kind: String, val enabled: (Boolean) -> Unit, val volume: (Double) -> Unit)

    private val tracks = linkedMapOf<Any, Sink>()
    private var deafened = false
    private var recordedShareOwner: Int? = null

    // The volume is always applied, but a sink is enabled only when its personal level, local deafen
    // and the record-only share filter all allow it.
    private fun apply(sink: Sink) { val settings = level(sink.userId); val requested = if (sink.kind == "screen_audio") settings.screenVolume else settings.volume; val maximum = if (sink.kind == "screen_audio") 2f else 3f; val gain = boundedParticipantGain(requested, maximum); sink.volume(gain.toDouble()); val visible = recordedShareOwner == null || (sink.kind == "screen_audio" && sink.userId == recordedShareOwner); sink.enabled(!deafened && !settings.muted && gain > 0f && visible) }

    /**
     * An identity that is attached again first has its old sink disabled, so the replaced
     * callbacks are never left enabled.
     */
    @Synchronized fun attach(identity: Any, userId: Int, enabled: (Boolean) -> Unit, volume: (Double) -> Unit, kind: String = "audio") { tracks.remove(identity)?.enabled?.invoke(false); val sink = Sink(userId, kind, enabled, volume); tracks[identity] = sink; apply(sink) }
    @Synchronized fun detach(identity: Any) { tracks.remove(identity)?.enabled?.invoke(false) }
    @Synchronized fun deafen(value: Boolean) { deafened = value; tracks.values.forEach(::apply) }
    /**
     * With an owner set, only that user's screen_audio sinks can stay enabled; passing null lifts
     * the filter.
     */
    @Synchronized fun recordOnlyShare(owner: Int?) { recordedShareOwner = owner; tracks.values.forEach(::apply) }
    /**
     * Called after a user's level settings change, so only that user's sinks are recomputed.
     */
    @Synchronized fun refresh(userId: Int) = tracks.values.filter { it.userId == userId }.forEach(::apply)
}
