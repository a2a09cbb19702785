package com.ixroria.tpms;

import android.support.v7.app.AppCompatActivity;

/**
 * Shared base of the screens that use the theme's action bar (About, Scan, Settings). ViewInject
 * sets their layouts through AppCompatActivity's public setContentView(int).
 */
public class BaseActivity extends AppCompatActivity {

}
