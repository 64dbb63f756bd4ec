package lanlavia.config

/**
 * The AVG system's fade, sound and sprite-action defaults. Each default equals the parser's
 * fallback for a missing file or key.
 */
data class AvgSystemSettings(
    val fadeTimeDef: Int = 800,
    val charFadeTimeDef: Int = 150,
    val sndFadeTimeDef: Int = 1000,
    val slideAnimXAdd: Int = 20,
    val slideAnimYAdd: Int = -20,
    val fadeParamDef: Int = 3,
    val charFadeParamDef: Int = 4,
    val fadeDefaltList: Boolean = true,
)
