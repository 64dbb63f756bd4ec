package lanlavia.config

/**
 * Texts of the system confirmation messages.
 *
 * @property appCloseText message shown when the player attempts to quit
 *   the game
 * @property appCloseExit label for the "quit game" option
 * @property appCloseReset label for the "return to title" option
 * @property appCloseCancel label for the "cancel quit" option
 * @property overSaveText message shown when the player tries to overwrite
 *   existing save data
 * @property deleteText message shown when the player tries to delete
 *   selected save data
 * @property quickLoadText message shown when the player tries to perform
 *   a quick-load
 * @property configResetText message shown when the player tries to reset
 *   the configuration to defaults
 */
data class SystemMessages(
    val appCloseText: String = "Game will close. Are you sure?",
    val appCloseExit: String = "Yes(Y)",
    val appCloseReset: String = "Return To Title(R)",
    val appCloseCancel: String = "Cancel(N)",
    val overSaveText: String = "Overwrite existing save data?",
    val deleteText: String = "Delete selected save data?",
    val quickLoadText: String = "QuickLoad state?",
    val configResetText: String = "Reset configuration to defaults?"
)
