/*
 * Declares an empty package-private class with no fields or methods.
 */
package team.uplink.app.ui.controller.dialogs;

class MessengerDialogFragment {
}
