/*
 * Adapts a per-item content-type function to index lookup; an index outside items throws before
 * contentType runs.
 */
package rs.mivivo.obavestenja

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
