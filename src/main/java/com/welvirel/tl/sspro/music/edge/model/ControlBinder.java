package com.welvirel.tl.sspro.music.edge.model;

/** The sspro name of the button binder; the calls land in ButtonActions. */
public class ControlBinder extends com.welvirel.tl.ss.music.edge.model.ButtonActions {
}
