/*
 * Reconciles an active screen capture with the publisher: it takes the produced capture, plans the
 * published size and frame rate from the source and previous dimensions, rebuilds the presentation
 * and scaler when the size changed, then hands the config to the producer. All of this runs inside
 * serialized for the given ticket, and every failure path stops the capture and clears
 * screenCapture and screenSending.
 */
package chat.inorivoice.android

import kotlin.jvm.internal.Ref

private suspend fun VoiceEngine.publisherScreenShare(
    ticket: Long,
    capture: Ref.ObjectRef<ScreenShareCapture?>,
) {
    // A stale ticket exits before any work is queued on serialized.
    if (!lifecycle.current(ticket)) return
    serialized(ticket) {
        capture.element?.let { capture ->
        capture.refresh(lifecycle, ticket)
            // With no produced capture there is nothing to publish, so the capture is stopped and
            // sharing state cleared without touching the encoder or producer.
            val producedCapture = capture.take() ?: run {
                capture.stop()
                screenCapture = null
                screenSending = false
                return@serialized
            }
            // A planner failure releases the encoder and tears down the capture, then resumes the
            // producer.
            val publication = try {
                chat.inorivoice.android.webrtc.ScreenPublicationPlanner.plan(
                    producedCapture.previousWidth,
                    producedCapture.previousHeight,
                    chat.inorivoice.android.webrtc.ScreenCaptureCapability.capture(
                        producedCapture.sourceWidth,
                        producedCapture.sourceHeight,
                        producedCapture.maxOutputWidth,
                        producedCapture.maxOutputHeight,
                    ),
                    scale,
                )
            } catch (_: Throwable) {
                System.clearProperty("inori.screen.contentHint")
                producedCapture.encoder.release()
                capture.stop()
                screenCapture = null
                screenSending = false
                producer?.resume()
                return@serialized
            }
            // Each dimension is forced odd by rounding down: 1280 gives (1279/2)*2+1 = 1279, while
            // 721 stays 721.
            val publicationConfig = chat.inorivoice.android.webrtc.PublicationConfig(
                (publication.width - 1) / 2 * 2 + 1,
                (publication.height - 1) / 2 * 2 + 1,
                publication.fps,
                true,
            )
            // The presentation and scaler are rebuilt only when the current output differs from
            // the planned size.
            if (
                producedCapture.output.width != publication.width ||
                producedCapture.output.height != publication.height
            ) {
                try {
                    val presented = producedCapture.presentation.resize(
                        publication.width,
                        publication.height,
                        producedCapture.outputSurface,
                    )
                    // A rejected scaler update releases the new surface and presented resources,
                    // then throws into the catch below so teardown is shared.
                    if (!producedCapture.scaler.update(publication.width, publication.height)) {
                        producedCapture.outputSurface.release()
                        presented.cleanup()
                        throw IllegalStateException("screen capture scaler did not accept the adapted output")
                    }
                } catch (cause: Throwable) {
                    System.clearProperty("inori.screen.contentHint")
                    producedCapture.encoder.release()
                    capture.stop()
                    screenCapture = null
                    screenSending = false
                    producer?.resume()
                    // The cause is recorded under this tag after teardown.
                    cause.trackingBangCause("publisher.screenShare.resize")
                    return@serialized
                }
            }
            // The odd-rounded config size, not the planned size, becomes the capture's new maximum
            // output.
            producedCapture.maxOutputWidth = publicationConfig.width
            producedCapture.maxOutputHeight = publicationConfig.height
            val localPublisher = producer ?: run {
                System.clearProperty("inori.screen.contentHint")
                producedCapture.encoder.release()
                capture.stop()
                screenCapture = null
                screenSending = false
                return@serialized
            }
            // Resuming needs both a successful adaptation and sharing still flagged on.
            if (localPublisher.adaptScreen(publicationConfig) && screenSending) {
                localPublisher.resume()
            }
        }
    }
}
