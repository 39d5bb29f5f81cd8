package com.pellaro.aoao.core.activity;

import android.app.Activity;

public class MenuActivity extends Activity {
}
