package dordarex.session

import dordarex.protocol.Shot

/// 完整一趟的产物：片长和镜头。
data class ShotAnalysis(val duration: Double, val shots: List<Shot>)
