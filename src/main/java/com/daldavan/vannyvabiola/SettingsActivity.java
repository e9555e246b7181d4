package com.daldavan.vannyvabiola;

import android.support.v7.app.AppCompatActivity;

/**
 * SKELETON.
 */
public class SettingsActivity extends AppCompatActivity {
}
