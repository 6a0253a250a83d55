/*
 * Empty activity that only runs the base class creation and sets no layout.
 */
package com.solteno.activity;

import android.os.Bundle;

import unnamed.BaseLocaleActivity;

public class LightActivity extends BaseLocaleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
