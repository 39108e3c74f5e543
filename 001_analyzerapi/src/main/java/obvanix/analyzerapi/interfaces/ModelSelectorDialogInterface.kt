/*
 * Marker type for the model selector dialog, shown through ViewInterface.
 */
package obvanix.analyzerapi.interfaces

interface ModelSelectorDialogInterface : ViewInterface
