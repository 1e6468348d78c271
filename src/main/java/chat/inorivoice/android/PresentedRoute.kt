/*
 * Holds a mutable route string and its optional parent route.
 */
package chat.inorivoice.android

private class PresentedRoute(var route: String, var parent: String?)
