/*
 * Links a Flutter method channel, named by NAMESPACE, to an ObuManager that talks to a Bluetooth
 * device by sending APDU strings. onAttachedToEngine calls setup, which registers this object as
 * the channel's handler and fetches the Bluetooth adapter. onMethodCall then sends each method
 * name to a helper. initOBU has to succeed before any device helper runs, because each helper uses
 * mObuManager with !!. The device helpers do their work on a new thread and answer the Result from
 * that thread, and every failure is reported with the code "-1". onDetachedFromEngine calls
 * tearDown, which unregisters the handler and drops the channel and Bluetooth references.
 */
package com.xz.obu.flutter_xz_obu

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Context.BLUETOOTH_SERVICE
import android.util.Log
import com.pridavex.obusdk.ObuManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class FlutterXzObuPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

  /**
   * setup synchronizes on this lock, and tearDown uses tearDownLock, which is a different monitor.
   */
  private val initializationLock = Any()
  private val tearDownLock = Any()
  /**
   * Set to the Application in setup and cleared in tearDown. initOBU passes it to
   * ObuManager.create.
   */
  private var context: Context? = null
  private var channel: MethodChannel? = null
  private var mBluetoothManager: BluetoothManager? = null

  /**
   * Taken from the BluetoothManager in setup. connectBle turns the address string into a device
   * through it.
   */
  private var mBluetoothAdapter: BluetoothAdapter? = null
  private var pluginBinding: FlutterPluginBinding? = null
  private var activityBinding: ActivityPluginBinding? = null

  /**
   * Null until initOBU runs, and each initOBU call replaces it. tearDown leaves it as it is, so it
   * outlives the channel.
   */
  var mObuManager: ObuManager? = null

  companion object {
    const val TAG = "FlutterXzObuPlugin"
    const val NAMESPACE = "flutter_xz_obu"
    const val INIT_OBU = "initOBU"            //初始化
    const val connectBle = "ConnectBle"       //连接蓝牙
    const val disconnectBle = "disconnectBle" //断开连接
    /**
     * RESULT_OK is the success payload of initOBU and ConnectBle, and RESULT_ERROR is the error
     * code of every result.error call in this class.
     */
    const val RESULT_OK = "0"  //成功
    const val RESULT_ERROR = "-1"  //失败

    const val readDevicesInfo = "readDevicesInfo"   //读取设备信息
    const val readRandomNumber = "readRandomNumber"  //获取随机数
    const val readSystemFile="readSystemFile"  //读取系统文件信息
    const val read0015file="read0015file"  //读取0015文件信息

    const val postCommand= "postCommand"  //发送指令
  }


  /**
   * Only getRemoteDevice and the thread start run inside the try. connect blocks on the new thread
   * afterwards, so the catch never sees anything connect does. A serviceCode of 0 answers "0".
   */
  private fun connectBle( call: MethodCall,result: Result) {
    // The Dart side must pass the address string itself as the argument, not a map.
    val deviceId = call.arguments as String
    Log.d(TAG, "deviceId：$deviceId")
    try {
      val device = mBluetoothAdapter!!.getRemoteDevice(deviceId)
      Thread {
        if (mObuManager!!.connect(device).serviceCode == 0) {
          result.success(RESULT_OK)
        } else {
           result.error(RESULT_ERROR, "设备没有连接成功，请重新尝试", null)
        }
      }.start()
    } catch (err: Error) {
      result.error(RESULT_ERROR, err.message, null)
    }
  }


  /**
   * Starts disconnect on a new thread and returns at once. Nothing reports the outcome, and the
   * method call receives no reply.
   */
  private fun disconnectBle(){
    Thread { mObuManager!!.disconnect() }.start()
  }

  /**
   * Runs sendApdu on a new thread, so the result is answered from that thread.
   */
  private fun postCommand(call: MethodCall,result: Result){
    // The arguments must be a map with an Int under "postCommandType" and a String under "apdu".
    // If either is missing, the error details carry postCommandType, which may be null.
    val postCommandType: Int? = call.argument<Int>("postCommandType")
    val apdu: String? = call.argument<String>("apdu")
    if (postCommandType == null || apdu == null) {
      result.error(RESULT_ERROR, "缺少postCommandType或apdu参数", postCommandType)
      return
    }
    Thread(Runnable {
      val serviceMessage = mObuManager!!.sendApdu(postCommandType, apdu)
      Log.i(TAG, "postCommand: $serviceMessage")
      // A null reply gives a null serviceCode, which falls to the else branch.
      when (serviceMessage?.serviceCode) {
        0 -> {
          // The last four characters, the status word, are dropped, e.g. "1A2B9000" gives "1A2B".
          if (serviceMessage.serviceInfo.endsWith("9000")) {
            // 获取返回值详细信息
            val retData: String = serviceMessage.serviceInfo.substring(0, serviceMessage.serviceInfo.length - 4)
            Log.d(TAG, "postCommand：type:$postCommandType   apdu:$apdu serviceStatus:$retData  ")
            result.success(retData)
          } else {
            result.error(RESULT_ERROR, serviceMessage?.message, postCommandType)
          }
        }
        else -> {
          result.error(RESULT_ERROR, serviceMessage?.message, postCommandType)
        }
      }
    }).start()
  }

  /**
   * Three APDUs are sent in order with type 0. Each step runs only if the previous reply has code
   * 0 and ends with "9000". The error details name the APDU of the first step that failed. Like
   * the other readers, this runs on a new thread.
   */
  private fun read0015file(result: Result){
    Thread(Runnable {
      var serviceMessage = mObuManager!!.sendApdu(0, "00A40000023F00")
      when (serviceMessage?.serviceCode) {
        0 -> {
          if (serviceMessage.serviceInfo.endsWith("9000")) {
            // 选择读取指令
            serviceMessage = mObuManager!!.sendApdu(0, "00A40000021001")
            when (serviceMessage?.serviceCode) {
              0 -> {
                if (serviceMessage.serviceInfo.endsWith("9000")) {
                  serviceMessage = mObuManager!!.sendApdu(0, "00B095002B")
                  Log.i(TAG, "read0015file: $serviceMessage")
                  when (serviceMessage?.serviceCode) {
                    0 -> if (serviceMessage.serviceInfo.endsWith("9000")) {
                      // 截取获取到的信息
                      val retData: String = serviceMessage.serviceInfo.substring(0, serviceMessage.serviceInfo.length - 4)
                      Log.d(TAG, "0015文件：$retData")
                      result.success(retData)
                    } else {
                      result.error(RESULT_ERROR, serviceMessage.message, "00B095002B")
                    }
                    else -> {
                      result.error(RESULT_ERROR, serviceMessage.message, "00B095002B")
                    }
                  }
                } else {
                  result.error(RESULT_ERROR, serviceMessage.message, "00A40000021001")
                }
              }
              else -> {
                result.error(RESULT_ERROR, serviceMessage.message, "00A40000021001")
              }
            }
          } else {
            result.error(RESULT_ERROR, serviceMessage.message, "00A40000023F00")
          }
        }
        else -> {
          result.error(RESULT_ERROR, serviceMessage.message, "00A40000023F00")
        }
      }
    }).start()
  }


  /**
   * Reads the deviceId argument on the worker thread and passes it to ObuManager.readDevicesInfo.
   * When the code is 0, the first two characters of serviceInfo are dropped, so "01ABCD" answers
   * "ABCD". A nonzero code answers an error whose details are the deviceId.
   */
  private fun readDevicesInfo(call: MethodCall,result: Result){
    Thread(Runnable {
      val deviceId= call.arguments<String>()
      val serviceMessage = mObuManager!!.readDevicesInfo(deviceId)
      Log.i("LogMessage", "readDevicesInfo: $serviceMessage")
      if (serviceMessage.serviceCode == 0) {
        Log.d(TAG, "readDeviscesInfo：" + serviceMessage.serviceInfo)
        // 截取返回的数据
        val retInfo = serviceMessage.serviceInfo.substring(2)
        Log.d(TAG, "readDevicesInfo：$retInfo")
        result.success(retInfo)
      } else {
        // 给出提示
       result.error(RESULT_ERROR, serviceMessage.message, deviceId)
      }
    }).start()
  }


  /**
   * The argument is the command type as a bare Int, and !! requires it to be present. The helper
   * sends one fixed APDU with that type and strips the trailing "9000" the way postCommand does.
   * For type 1 the error details read "readRandom：1apdu0084000004".
   */
  private fun readRandomNumber(call: MethodCall,result: Result){
    Thread(Runnable {
//         获取随机数
      val postCommandType = call.arguments<Int>()!!
      val serviceMessage = mObuManager!!.sendApdu(postCommandType, "0084000004")
      Log.i("LogMessage", "readRandomNumber: $serviceMessage")
      when (serviceMessage.serviceCode) {
        0 -> if (serviceMessage.serviceInfo.endsWith("9000")) {
          val retData =
                  serviceMessage.serviceInfo.substring(0, serviceMessage.serviceInfo.length - 4)
          Log.d(TAG, "随机数：" + retData)
          result.success(retData)
        } else {
          result.error(RESULT_ERROR, serviceMessage.message, "readRandom：" + postCommandType + "apdu" + "0084000004")
        }
        else -> {
          result.error(RESULT_ERROR, serviceMessage.message, "readRandom：" + postCommandType + "apdu" + "0084000004")
        }
      }
    }).start()
  }


  /**
   * Sends two APDUs, both with type 1, where read0015file uses type 0. The second APDU is sent
   * only if the first reply has code 0 and ends with "9000". An error's details name the APDU that
   * failed, and a success answers the second reply without its last four characters.
   */
  private fun readSystemFile(result: Result){
    Thread(Runnable {
//      单独选择3F00目录
      var serviceMessage = mObuManager!!.sendApdu(1, "00A40000023F00")
      when (serviceMessage.serviceCode) {
        0 -> if (serviceMessage.serviceInfo.endsWith("9000")) {
          // 选择读取指令
          serviceMessage = mObuManager!!.sendApdu(1, "00B081001B")
          Log.i("LogMessage", "readSystemFile: $serviceMessage")
          when (serviceMessage.serviceCode) {
            0 -> if (serviceMessage.serviceInfo.endsWith("9000")) {
              // 截取获取到的信息
              val retData = serviceMessage.serviceInfo.substring(0, serviceMessage.serviceInfo.length - 4)
              Log.d(TAG, "系统信息文件：$retData")
              result.success(retData)
            } else {
              result.error(RESULT_ERROR, serviceMessage.message, "00B081001B")
            }
            else ->{
              result.error(RESULT_ERROR, serviceMessage.message, "00B081001B")
            }
          }
        } else {
          result.error(RESULT_ERROR, serviceMessage.message, "00A40000023F00")
        }
        else -> {
          result.error(RESULT_ERROR, serviceMessage.message, "00A40000023F00")
        }
      }
    }).start()
  }



  /**
   * Runs once per engine attach. If the device has no Bluetooth, BluetoothManager.getAdapter
   * returns null, and mBluetoothAdapter is then null.
   */
  private fun setup(messenger: BinaryMessenger, context: Application) {
    synchronized(initializationLock) {
      Log.d(TAG, "setup")
      this.context = context
      // The Dart side must open a channel with the same name, "flutter_xz_obu", or its calls never
      // reach onMethodCall.
      channel = MethodChannel(messenger, NAMESPACE)
      channel!!.setMethodCallHandler(this)
      mBluetoothManager = context.getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
      mBluetoothAdapter = mBluetoothManager!!.adapter
    }

  }

  /**
   * Requires that setup has already run, because channel is used with !!. The handler is removed
   * before channel is nulled, so the engine stops sending calls to this object.
   */
  private fun tearDown() {
    synchronized(tearDownLock) {
      Log.d(TAG, "teardown")
      context = null
      channel!!.setMethodCallHandler(null)
      channel = null
      mBluetoothAdapter = null
      mBluetoothManager = null
    }
  }

  /**
   * Stores the binding. onReattachedToActivityForConfigChanges also comes here.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    Log.d(TAG, "onAttachedToActivity")
    activityBinding = binding
  }


  /**
   * The binding is saved first, and setup then reads applicationContext from it, cast to
   * Application as setup requires.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    Log.d(TAG, "onAttachedToEngine")
    pluginBinding = flutterPluginBinding
    setup(flutterPluginBinding.binaryMessenger, pluginBinding!!.applicationContext as Application )
  }

  override fun onDetachedFromActivity() {
    Log.d(TAG, "onDetachedFromActivity")
    activityBinding = null
  }


  /**
   * A detach for a configuration change is handled like a full detach, so activityBinding stays
   * null until the reattach.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    Log.d(TAG, "onDetachedFromActivityForConfigChanges")
    onDetachedFromActivity()
  }

  /**
   * Clears pluginBinding, then calls tearDown to unregister the channel handler and drop the
   * Bluetooth references.
   */
  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    Log.d(TAG, "onDetachedFromEngine")
    pluginBinding = null
    tearDown()
  }

  /**
   * The match is on exact strings. ConnectBle starts with a capital C, while disconnectBle does
   * not. Any name not listed gets notImplemented.
   */
  override fun onMethodCall(call: MethodCall,result: Result) {
    when (call.method) {


      "getPlatformVersion" ->{
        // Answers synchronously on the calling thread with Build.VERSION.RELEASE prefixed by
        // "Android ".
        result.success("Android ${android.os.Build.VERSION.RELEASE}")
      }


      INIT_OBU -> {
        // Runs on the calling thread and builds a new manager each time. After tearDown, context
        // is null and is passed to create as null.
        mObuManager = ObuManager.create(this.context)
        if (mObuManager != null) {
          result.success(RESULT_OK)
        } else {
          result.error(RESULT_ERROR, "ObuManager未初始化成功", null)
        }
      }

      readSystemFile ->{
        readSystemFile(result)
      }
      read0015file ->{
        read0015file(result)
      }

      readRandomNumber -> {
        readRandomNumber(call ,result)
      }


      readDevicesInfo -> {
        readDevicesInfo(call ,result)
      }


      connectBle ->{
        connectBle(call ,result)
      }

      disconnectBle -> {
        disconnectBle()
      }

      postCommand ->{
        postCommand(call ,result)
      }

      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    Log.d(TAG, "onReattachedToActivityForConfigChanges")
    onAttachedToActivity(binding)
  }

}
