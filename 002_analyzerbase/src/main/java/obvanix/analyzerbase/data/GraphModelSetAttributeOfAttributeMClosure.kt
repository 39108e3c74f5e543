package obvanix.analyzerbase.data

/**
 * Same per-key empty-map factory as the metadata closure, here for attribute-of-attribute maps.
 */
internal object GraphModelSetAttributeOfAttributeMClosure : (String) -> MutableMap<String, String> {
    override fun invoke(it: String): MutableMap<String, String> = mutableMapOf()
}
