/*
 * Holds the text for one welcome-dialog page. The companion builds the fixed list of pages. Only
 * the last page has a link title and URL, and the first has a null glyph.
 */
package dordarex.desktop.ui

/** A page of the welcome dialog. */
class OnboardingPage(
  val glyph: String?,
  val title: String,
  val detail: String,
  val linkTitle: String? = null,
  val linkURL: String? = null,
) {
  /**
   * all() builds new page instances on every call.
   */
  companion object {
    /** The welcome dialog's four pages, in order. */
    fun all(): List<OnboardingPage> = listOf(
      OnboardingPage(
        null,
        "选一段你说话的视频",
        "口播、访谈、随手录的一段自拍都行。编导先完整听一遍，再看几张画面。",
      ),
      OnboardingPage(
        "聊",
        "和编导聊：说想剪成什么样",
        "「剪成 30 秒精华」「把最抓人的一句放开头」。没想法就点他给你的建议，觉得行就说「就这么剪」。",
      ),
      OnboardingPage(
        "片",
        "导出成片，存回硬盘",
        "口误和废话删掉，配上逐句字幕和片头标题，一次成片。想改就再说一句。",
      ),
      OnboardingPage(
        "赠",
        "已经送你 20 万 token 试用",
        "先随便剪，这段额度我们出。用完了到右上角「设置」里换成你自己的 key，十块钱能剪很久。",
        "模型账号怎么申请",
        "https://app-site.example/#models",
      ),
    )
  }
}
