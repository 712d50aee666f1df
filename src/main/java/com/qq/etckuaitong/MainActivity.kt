/*
 * Shows the Flutter UI by extending FlutterActivity and adds no behaviour of its own.
 */
package com.qq.etckuaitong

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {

}
