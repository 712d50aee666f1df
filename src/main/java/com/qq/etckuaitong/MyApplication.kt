/*
 * Application class that keeps FlutterApplication's start-up behaviour unchanged.
 */
package com.qq.etckuaitong

import io.flutter.app.FlutterApplication

class MyApplication: FlutterApplication()
