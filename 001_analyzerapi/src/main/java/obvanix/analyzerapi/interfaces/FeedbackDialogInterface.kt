/*
 * Marker type for the feedback dialog, shown through ViewInterface's show.
 */
package obvanix.analyzerapi.interfaces

interface FeedbackDialogInterface : ViewInterface
