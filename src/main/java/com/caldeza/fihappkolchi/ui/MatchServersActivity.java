/*
 * Once configuration is restored, shows the picker for "events" servers, which leads on to
 * ServerOneEventsActivity.
 */
package com.caldeza.fihappkolchi.ui;

import android.os.Bundle;

public class MatchServersActivity extends TvActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (restoreConfiguration()) serverPicker("events", ServerOneEventsActivity.class);
    }
}
