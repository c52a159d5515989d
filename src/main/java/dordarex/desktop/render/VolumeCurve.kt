package dordarex.desktop.render

import dordarex.desktop.platform.Ffmpeg

import kotlin.math.abs

/**
 * 用户自己画的音量折线 —— **时间固定、y 为线性增益**（1.0 = 原音量，0 = 静音）。
 */
object VolumeCurve {
    /**
     * 编译成一条 ffmpeg `volume` 滤镜的表达式：分段线性，最后一个点之后保持末点的值。
     *
     * 线性增益直通 —— **不经 dB**。这意味着把线拉到 0 就是真正的静音；
     * `dB` 域在零点是负无穷，画不过去。
     *
     * @param points ≥1 个 (秒, 增益)，按时间升序。
     */
    fun expression(points: List<Pair<Double, Double>>): String {
        // Empty input throws IllegalArgumentException.
        require(points.isNotEmpty()) { "音量折线不能是空的" }
        return piecewise(points, 0)
    }

    /** 以嵌套的 if(lt(t,…)) 逐段展开，最后一段落到末点的值。 */
    private fun piecewise(points: List<Pair<Double, Double>>, i: Int): String {
        if (i >= points.size - 1) {
            return Ffmpeg.seconds(points.last().second)
        }
        val (t0, v0) = points[i]
        val (t1, v1) = points[i + 1]
        // Gaps up to 1e-6 s, NaN gaps and flat segments emit v0, avoiding a near-zero divisor.
        val body = if (!(t1 - t0 > 1e-6) || v1 == v0) {
            Ffmpeg.seconds(v0)
        } else {
            val slope = (v1 - v0) / (t1 - t0)
            // Sign is written separately so the formatted slope is never negative.
            val sign = if (slope < 0) "-" else "+"
            "${Ffmpeg.seconds(v0)}$sign" +
                "${Ffmpeg.seconds(abs(slope))}*(t-${Ffmpeg.seconds(t0)})"
        }
        return "if(lt(t,${Ffmpeg.seconds(t1)}),$body,${piecewise(points, i + 1)})"
    }
}
