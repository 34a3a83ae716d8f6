package com.welvirel.tl.ss.music.edge.setting;

import com.welvirel.tl.sspro.music.edge.setting.EdgeSettingsFragment;

/**
 * The settings tab of the main screen.
 */
public class SettingFragment extends EdgeSettingsFragment {
}
