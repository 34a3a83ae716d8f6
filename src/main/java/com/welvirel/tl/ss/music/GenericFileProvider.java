package com.welvirel.tl.ss.music;

import android.annotation.SuppressLint;

import b.g.e.b_2;

/**
 * Lint's unregistered-component warning is suppressed, and the class adds nothing to its
 * superclass.
 */
@SuppressLint("Registered")
public class GenericFileProvider extends b_2 {
}
