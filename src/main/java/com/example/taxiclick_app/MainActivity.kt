/*
 * Supplies an Android activity that inherits all its behavior from FlutterActivity, adding
 * nothing.
 */
package com.example.taxiclick_app

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
