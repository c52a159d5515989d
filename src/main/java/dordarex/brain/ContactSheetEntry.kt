package dordarex.brain

import dordarex.protocol.Shot

/**
 * 联系表中的一镜。
 *
 * @param [alias] 镜头所属素材的别名。
 * @param [imagePath] 这一镜画面的图片路径。
 */
data class ContactSheetEntry(
    val alias: String,
    val shot: Shot,
    val imagePath: String
)
