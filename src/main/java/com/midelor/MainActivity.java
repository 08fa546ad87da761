package com.midelor;

import com.facebook.react.ReactActivity;

/**
 * The React Native activity that PrivacyActivity opens once consent is given.
 */
public class MainActivity extends ReactActivity {
}
