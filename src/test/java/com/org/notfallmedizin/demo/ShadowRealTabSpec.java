package com.org.notfallmedizin.demo;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Takes the place of Robolectric's fake TabSpec, so that the real one builds its tab indicators. */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
