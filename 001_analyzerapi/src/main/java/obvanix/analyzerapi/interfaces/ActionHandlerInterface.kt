package obvanix.analyzerapi.interfaces

/**
 * Marker type with no members, used only to pass an action handler between components.
 */
interface ActionHandlerInterface {
	// interface really empty but this is to pass the action handler between parent and child components.
}
