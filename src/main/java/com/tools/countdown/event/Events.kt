/*
 * Marker and value classes posted on EventBus between screens; most carry no data and are matched
 * by type alone.
 */
package com.tools.countdown.event

class TabChangedEvent(val position: Int)

/** The battery level in percent. */
class BatteryEvent(val battery: Int)

class LoginEvent

class LoginInfoChangeEvent

class PayFinishEvent

class RefreshMonitorEvent

class AddCameraEvent

class AddAdStartFeed

class RemoveAdStartFeed

class RefreshAdInfoEvent

class TimeEvent
