package com.talvifen.sign;

import android.app.Activity;

/**
 * Base of the signature screen; it adds nothing to Activity.
 */
public class MyBaseActivity extends Activity {
}
