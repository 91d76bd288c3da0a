package com.zaldenex.hydrolinkmobile;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListsScreenTest {

    @Test
    public void launcherShowsTheListsScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class, launcher).setup().get();
        Host.settle();

        assertEquals("Meter lists", activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MeterListFragment);
        assertEquals(activity.getString(R.string.fragment_main_no_data),
                Host.texts(activity.findViewById(android.R.id.content)).get(0));
    }
}
