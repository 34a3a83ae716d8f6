/*
 * Subclass of FileProvider that adds nothing; all its behaviour is inherited.
 */
package com.welvirel.tl.ss.music;

import android.annotation.SuppressLint;

import androidx.core.content.FileProvider;

@SuppressLint("Registered")
public class GenericFileProvider extends FileProvider {
}
