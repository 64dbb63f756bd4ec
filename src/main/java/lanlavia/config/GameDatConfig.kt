/*
 * Groups screen size, title texts, volume multipliers, thumbnail size and a code key as immutable
 * values with defaults.
 */
package lanlavia.config

/**
 * Every field has a default, so GameDatConfig() alone builds a complete value, and copy can change
 * single fields.
 */
data class GameDatConfig(
    val screenWidth: Int = 1024,
    val screenHeight: Int = 768,
    val gameTitle: String = "Lanlavia Romanze",
    val formCaption: String = "Lanlavia Romanze",
    val mulBgmVolume: Int = 256,
    val mulVoiceVolume: Int = 256,
    val mulSeVolume: Int = 256,
    val thumWidth: Int = 103,
    val thumHeight: Int = 77,
    val codeKey: String = "\$B5A346"
)
