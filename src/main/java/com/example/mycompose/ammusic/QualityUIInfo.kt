/*
 * Holds the display text for one audio quality option, keyed by an integer id.
 */
package com.example.mycompose.ammusic

data class QualityUIInfo(val id: Int, val title: String, val tag: String, val desc: String)
