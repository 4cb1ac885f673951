/*
 * Holds one notification alert; Checker uses its key to skip repeat posts.
 */
package rs.mivivo.obavestenja

data class Alert(val key: String, val title: String, val text: String, val noticeId: String)
