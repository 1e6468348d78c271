/*
 * The actions behind ScreenShareButton: launchScreenShare hands the granted capture permission and
 * the choices recorded in the consent to the voice engine, stopScreenShare ends the share, and
 * captureShareCapabilities lists the frame options the device can encode for the chosen mode.
 */
package chat.inorivoice.android

import android.content.Context
import androidx.activity.result.ActivityResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun launchScreenShare(m: InoriModel, consent: ScreenShareConsent, result: ActivityResult) {
    m.voice.startScreenShare(consent.request, checkNotNull(result.data), consent.quality, consent.mode, consent.advanced, consent.preference)
}

internal suspend fun stopScreenShare(m: InoriModel) = m.voice.stopScreenShare()

// Audio-only sharing sends no frames, so it has no options; codec queries run off the main thread.
internal suspend fun captureShareCapabilities(mode: ScreenShareMode, context: Context, advanced: Boolean): List<ShareFrameOption> =
    if (!mode.video) emptyList() else withContext(Dispatchers.Default) { screenEncoderOptions(context, advanced) }
