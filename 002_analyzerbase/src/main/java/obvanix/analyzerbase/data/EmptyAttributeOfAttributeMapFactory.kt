package obvanix.analyzerbase.data

/**
 * Same per-key empty-map factory as EmptyMetadataMapFactory, here for attribute-of-attribute maps.
 */
internal object EmptyAttributeOfAttributeMapFactory : (String) -> MutableMap<String, String> {
    /**
     * Unlike EmptyMetadataMapFactory, mutableMapOf keeps the insertion order of keys.
     */
    override fun invoke(it: String): MutableMap<String, String> = mutableMapOf()
}
