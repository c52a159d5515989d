package dordarex.desktop.ui

import dordarex.desktop.platform.MusicTracks
import dordarex.protocol.MusicSpec
import dordarex.session.FootageSession
import dordarex.session.MusicSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap

// 스펙이 가리키는 음악 파일의 디스크 경로. 라이브러리 트랙은 번들된 파일이고,
// 워크 폴더 파일은 워크 디렉터리 안의 파일이다. 음악 소스가 없거나
// 라이브러리 트랙 파일을 찾지 못하면 null.
internal fun footageMusicFile(spec: MusicSpec?, workDirectory: String): String? =
    when (val source = FootageSession.musicSource(spec)) {
        is MusicSource.Library -> MusicTracks.file(source.mood)?.absolutePath
        is MusicSource.WorkFile -> java.io.File(workDirectory, source.fileName).path
        // Only the library branch checks that its file exists. A work-folder path is returned
        // whether or not that file is present.
        null -> null
    }

// 메시지와 프레임만 받아 화면 전체 크기의 BoxWithConstraints 안에 그린다.
@Composable
private fun FootagePerceivingBody(message: String, frame: ImageBitmap?) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The BoxWithConstraints scope is passed on so the content can size itself to the screen's
        // measured constraints.
        FootagePerceivingContent(message, frame, this)
    }
}
