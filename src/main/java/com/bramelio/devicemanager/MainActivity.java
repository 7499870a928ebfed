/*
 * Shows the activity_main layout when created and holds no other logic.
 */
package com.bramelio.devicemanager;

import android.app.Activity;
import android.os.Bundle;

import com.example.testapi.R;

public class MainActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
