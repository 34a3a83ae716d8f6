/*
 * Tests SettingsStore over AppProvider's KEY/VALUE table. They check that a string written through
 * the store is readable both through the store and by querying the provider, that a second write
 * to a key leaves one row, that unwritten keys read as -1993 and "", and that the provider's
 * helper onUpgrade drops the stored values.
 */
package com.welvirel.tl.ss.music.edge.provider;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void valueWrittenIsReadBackThroughAppProvider() {
        SettingsStore.putString(context, "SET_EDGE_DIRECTION", "right");

        assertEquals("right", SettingsStore.getString(context, "SET_EDGE_DIRECTION"));
        // Querying the provider directly shows the value went into its table, not only into
        // memory.
        Cursor cursor = context.getContentResolver().query(AppProvider.contentUri, new String[]{"VALUE"},
                "KEY = ?", new String[]{"SET_EDGE_DIRECTION"}, null);
        cursor.moveToFirst();
        assertEquals("right", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void secondWriteOfAKeyReplacesItsRow() {
        SettingsStore.putInt(context, "SEE_BAR_WIDTH_VALUE", 10);
        SettingsStore.putInt(context, "SEE_BAR_WIDTH_VALUE", 25);

        assertEquals(25, SettingsStore.getInt(context, "SEE_BAR_WIDTH_VALUE"));
        Cursor cursor = context.getContentResolver().query(AppProvider.contentUri, null,
                "KEY = ?", new String[]{"SEE_BAR_WIDTH_VALUE"}, null);
        // One row after two writes: the second write replaced the first instead of adding a row.
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void keysNeverWrittenReadAsTheUnsetValues() {
        // -1993 is what getInt returns for a key never written, and "" is what getString returns.
        assertEquals(-1993, SettingsStore.getInt(context, "SET_EDGE_COLOR"));
        assertEquals("", SettingsStore.getString(context, "SERVICE_ON"));
    }

    @Test
    public void anUpgradeOfTheSettingsDatabaseStartsItsTableAfresh() throws Exception {
        SettingsStore.putString(context, "SERVICE_ON", "true");
        // The helper is a private nested class, so it is reached by reflection and made
        // accessible.
        java.lang.reflect.Constructor<?> helper = Class.forName(AppProvider.class.getName() + "$DatabaseHelper").getDeclaredConstructor(Context.class);
        helper.setAccessible(true);

        ((SQLiteOpenHelper) helper.newInstance(context)).onUpgrade(AppProvider.database, 1, 2);

        // After onUpgrade from 1 to 2 the earlier "true" is gone and the key reads as unset.
        assertEquals("", SettingsStore.getString(context, "SERVICE_ON"));
    }
}
