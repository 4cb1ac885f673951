/*
 * Lists the line's stations in order, each with an offset from either terminus and a pattern for
 * spotting it in notice text.
 */
package rs.mivivo.obavestenja

/**
 * The line's stations, with their offset in each direction of travel and the
 * regex used to spot them in a notice. The lookahead in `zemun(?!sk)` keeps
 * Zemun from matching Zemunsko polje.
 */
enum class Station(val label: String, val offOvca: Int, val offBat: Int, pattern: String) {
    BATAJNICA("Batajnica", 0, 48, "batajnic"),
    KAMENDIN("Kamendin", 4, 44, "kamendin"),
    ZEMUNSKO_POLJE("Zemunsko polje", 6, 42, """zemunsk\w*\s+polj"""),
    ALTINA("Altina", 8, 40, "altin"),
    ZEMUN("Zemun", 12, 37, "zemun(?!sk)"),
    TOSIN_BUNAR("Tošin bunar", 16, 33, """tosin\w*\s+bunar"""),
    NOVI_BEOGRAD("Novi Beograd", 19, 30, """nov\w*\s+beograd"""),
    BEOGRAD_CENTAR("Beograd Centar", 22, 25, """beograd\w*\s+cent|prokop"""),
    KARADJORDJEV_PARK("Karađorđev park", 27, 23, "karadjordjev"),
    VUKOV_SPOMENIK("Vukov spomenik", 31, 19, "vukov"),
    PANCEVACKI_MOST("Pančevački most", 35, 16, "pancevack"),
    KRNJACA_MOST("Krnjača most", 39, 10, """krnjac\w*\s+most"""),
    KRNJACA_UKRSNICA("Krnjača ukrsnica", 42, 8, """krnjac\w*\s+ukr"""),
    SEBES("Sebeš", 45, 4, "sebes"),
    OVCA("Ovča", 48, 0, """\bovc"""),
    ;

    /**
     * The regex is compiled once per constant without IGNORE_CASE. It therefore matches only
     * lowercase text written without diacritics.
     */
    val regex: Regex = Regex(pattern)

    /**
     * The offset counts from the starting terminus. For example, Zemun gives 12 heading KA_OVCI
     * and 37 otherwise.
     */
    fun offset(dir: Direction): Int = if (dir == Direction.KA_OVCI) offOvca else offBat
}
