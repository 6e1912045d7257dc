/*
 * Stand-in for the dialog library eu.inmite.android.lib.dialogs, which no registry here serves:
 * only the members that the app calls, written from its calls.
 */
package eu.inmite.android.lib.dialogs;

/**
 * Gets the button clicks of a SimpleDialogFragment, with the dialog's request code.
 */
public interface ISimpleDialogListener {

	void onPositiveButtonClicked(int requestCode);

	void onNegativeButtonClicked(int requestCode);

	void onNeutralButtonClicked(int requestCode);
}
