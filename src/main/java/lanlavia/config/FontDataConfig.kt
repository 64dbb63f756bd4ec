package lanlavia.config

/**
 * Font slots from system\font\fontdata.dat: slot index -> font name. The default font is slot 7.
 */
data class FontDataConfig(
    val fontNamesList: Map<Int, String> = emptyMap(),
    val defaultFontName: String? = null,
)
