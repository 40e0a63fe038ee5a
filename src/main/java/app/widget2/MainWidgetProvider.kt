package app.widget2

/**
 * The provider the manifest registers: the launcher's widget broadcasts arrive here as provider 0.
 */
class MainWidgetProvider : WidgetProvider(0)
