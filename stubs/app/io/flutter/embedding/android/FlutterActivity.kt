// Stand-in for io.flutter.embedding.android.FlutterActivity (the Flutter engine's host activity,
// not rebuilt here): a plain Activity, so the Flutter shell's MainActivity compiles and starts
// with no Dart UI.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
