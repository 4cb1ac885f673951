/*
 * Adapts a per-item key function to index lookup; an index outside items throws before key runs.
 */
package rs.mivivo.obavestenja

// Maps a list index to the key of the item at that index.
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
