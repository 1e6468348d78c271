/*
 * Holds a mutable route string and its optional parent route.
 */
package chat.inorivoice.android

internal class PresentedRoute(var route: String, var parent: String?)
