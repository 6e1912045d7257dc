/*
 * Stand-in for the image chooser library com.kbeanie.imagechooser.api, which no registry here
 * serves: only the members that the app calls, written from its calls.
 */
package com.kbeanie.imagechooser.api;

/**
 * An image that was picked or taken, as a local file.
 */
public class ChosenImage {

	private final String filePathOriginal;

	ChosenImage(String filePathOriginal) {
		this.filePathOriginal = filePathOriginal;
	}

	public String getFilePathOriginal() {
		return filePathOriginal;
	}
}
