/*
 * Stand-in for the image chooser library com.kbeanie.imagechooser.api, which no registry here
 * serves: only the members that the app calls, written from its calls.
 */
package com.kbeanie.imagechooser.api;

/**
 * Gets the outcome of ImageChooserManager.submit.
 */
public interface ImageChooserListener {

	void onImageChosen(ChosenImage image);

	void onError(String reason);
}
