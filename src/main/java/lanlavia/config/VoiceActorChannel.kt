package lanlavia.config

/**
 * A voice channel identified by [index], grouping the speaker name
 * strings in [speakerNames] that belong to it.
 */
data class VoiceActorChannel(
    val index: Int,
    val speakerNames: List<String>
) {
    /** Display label derived from the primary speaker name. */
    val displayLabel: String
        get() {
            // An empty speakerNames list yields an empty primary name, so the label is then an
            // empty string.
            val primary = speakerNames.firstOrNull() ?: ""
            // Only exact matches get a romanized label; any other primary name is returned
            // unchanged.
            return when (primary) {
                "ジェイムス" -> "James (ジェイムス)"
                "スィーリア" -> "Celia Cumani Aintree (スィーリア)"
                "グレイトフル" -> "Grateful (グレイトフル)"
                "*" -> "Other Characters (*)"
                "茜" -> "Akane Ryuzoji (茜)"
                "リサ" -> "Lisa Eostre (リサ)"
                "玲奈" -> "Reina (玲奈)"
                "綾子" -> "Ayako Hiiragi (綾子)"
                "美桜" -> "Mio Kisaki (美桜)"
                "カイル" -> "Kyle (カイル)"
                "ノエル" -> "Noel Marres Ascot (ノエル)"
                "フィオナ" -> "Fiona (フィオナ)"
                "ミレイユ" -> "Mireille (ミレイユ)"
                "ベルティーユ" -> "Bertille (ベルティーユ)"
                "ユリアーヌス" -> "Julianus (ユリアーヌス)"
                else -> primary
            }
        }
}
