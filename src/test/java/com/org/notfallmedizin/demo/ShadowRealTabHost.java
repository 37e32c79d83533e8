package com.org.notfallmedizin.demo;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Takes the place of Robolectric's fake TabHost, so that the real one builds its tab indicators. */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
