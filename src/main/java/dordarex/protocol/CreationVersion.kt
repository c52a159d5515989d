package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * 캐릭터·제품 한 편 제작의 **한 버전**.
 *
 * [isProduced]: 장면이 있고, `sceneKeys.size == storyboard.scenes.size`이며 빈 파일키가 없을 때 true.
 */
@Serializable
data class CreationVersion(
    val id: String,
    val createdAt: String,
    val instruction: String = "",               // 이 버전을 만든 지시
    val aiNote: String = "",                    // AI 제작 노트
    val storyboard: Storyboard,
    val tier: VisualTier = VisualTier.TYPOGRAPHY,
    val warnings: List<String> = emptyList(),   // 경고 요약
    val sceneKeys: List<String> = emptyList(),  // 장면별 파일키 — "아직 안 만듦"은 빈 문자열
    val voiceKeys: List<String?> = emptyList(), // 장면별 오디오 파일키 — 없으면 null
) {
    /** 모든 장면에 파일키가 채워진 "산출 버전"이면 true. */
    val isProduced: Boolean
        get() = storyboard.scenes.isNotEmpty() && sceneKeys.size == storyboard.scenes.size &&
                sceneKeys.none { it.isEmpty() }
}
