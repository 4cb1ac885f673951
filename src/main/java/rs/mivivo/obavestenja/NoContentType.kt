/*
 * Constant function that maps every item, null included, to null.
 */
package rs.mivivo.obavestenja

// Default content type for list items: none.
object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
