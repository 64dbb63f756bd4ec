package lanlavia.config

/**
 * One album entry: the category it is listed under, its parent CG (the thumbnail) and the CG
 * variations that unlock it.
 */
data class AlbumCgGroup(
    val category: String,
    val thumbnailPath: String,
    val cgVariants: List<String>,
)
