/*
 * Stand-in for io.agora.base.internal.video.YuvConverter of the Agora RTC SDK (io.agora.rtc:
 * full-sdk): a GL texture-to-I420 converter, named here only as the type of a TextureBuffer
 * argument the app passes as null.
 */
package io.agora.base.internal.video

class YuvConverter
