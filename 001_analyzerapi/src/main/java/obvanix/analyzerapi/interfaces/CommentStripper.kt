package obvanix.analyzerapi.interfaces

/**
 * Output may no longer compile; only comment removal is promised, selected by the extension's
 * language rules.
 */
interface CommentStripper {
    /** Gives the file content with all comments stripped from it.
     * The returned content is not necessarily syntactically perfect but at least all comments are removed.
     * Do not expect file content is compileable after modification as there might be dependencies
     * to things like the following statement:
     * char* = "specially/crafted/./\'"//msg("dont\"panic") // OMG this is the comment "
     *
     * @param extension file extension determines which language rules are used.
     * @param content what needs to lose private information
     *
     */
    fun stripFromFile(extension: String, content: String): String
}
