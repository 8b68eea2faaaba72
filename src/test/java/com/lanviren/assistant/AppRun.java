package com.lanviren.assistant;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as its users do and prints what the main screen shows. Run it
 * with the command that README.md gives.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() {
        MainActivity main = AppTestSupport.startApp();
        GridView grid = main.findViewById(R.id.mainGrid);
        System.out.println("HSK Chinese, main screen:");
        for (String tile : AppTestSupport.tiles(grid))
            System.out.println("  " + tile);
    }
}
