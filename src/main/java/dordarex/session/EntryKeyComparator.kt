/*
 * Sorts map entries by their Int keys in ascending order.
 */
package dordarex.session

/// 按镜头序号给结果条目排序。
internal class EntryKeyComparator : Comparator<Map.Entry<Int, *>> {
    override fun compare(a: Map.Entry<Int, *>, b: Map.Entry<Int, *>): Int = a.key compareTo b.key
}
