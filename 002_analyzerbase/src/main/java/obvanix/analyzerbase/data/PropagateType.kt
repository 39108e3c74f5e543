package obvanix.analyzerbase.data

/**
 * How an attribute is propagated in the hierarchy; AttributePropagator maps the configuration
 * names (total, average, unique_list, ...) to these.
 */
enum class PropagateType {
    /**
     * Reordering entries changes their ordinal() values and the order of values().
     */
    PropagateSum,
    PropagateAverage,
    PropagateMax,
    PropagateMin,
    PropagateMedian,
    PropagateMode,
    PropagateStdev,
    PropagateTextNoRedundant,
    PropagateTextRedundant,
    PropagateTextWithCounts,
    PropagateValueOccurrence,
    PropagateAttributeValueOccurrence,
    PropagateAttributeNameOccurrence,
    PropagateDownwardsIfMissing,
    PropagateDownwardsCollecting
}
