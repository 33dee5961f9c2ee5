/*
 * Defines shared string constants: a log tag, connection status values, names for play requests
 * and transport button presses, a browse root identifier of a single slash, a prefix for show
 * identifiers, and the text names of the playback states.
 */
package com.dranenor.auto.data.util

const val ANDROID_AUTO_LOG_TAG = "AutoMediaBrowserService"
const val AUTO_CONNECTED = "connected"
const val AUTO_DISCONNECTED = "disconnected"
const val PLAY_POPUP_TRACK = "playPopupTrack"
const val PLAY_ONDEMAND_TRACK = "playOnDemandTrack"

const val PLAY_PRESSED = "play_pressed"
const val PAUSE_PRESSED = "pause_pressed"
const val STOP_PRESSED = "stop_pressed"
const val PREV_PRESSED = "prev_pressed"
const val NEXT_PRESSED = "next_pressed"
const val PLAY_FROM_QUEUE = "play_from_queue"

const val PLAY_LIVE_TRACK = "playLiveTrack"
const val ROOT_ID = "/"
const val SHOW_ID_PREFIX = "Card-radio-show:"



// PLAYBACK STATES
const val STATE_PLAYING = "playing"
const val STATE_PAUSED = "paused"
const val STATE_STOPPED = "stopped"
const val STATE_BUFFERING = "buffering"
const val STATE_CONNECTING = "connecting"
const val STATE_IDLE = "idle"
