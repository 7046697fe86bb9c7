package com.calvetec.shareme.listeners

import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo

/** What WiFiBroadCastReceiver reports about Wi-Fi Direct peers and the link to one of them. */
interface WifiDeviceCallBack {
    fun notifyWiFiDirectPeerListDiscoveryFinishedCallBack(wifiP2pDeviceList: WifiP2pDeviceList)
    fun onDeviceStateChangedCallBack(deviceName: String, deviceAddress: String)
    fun decideDeviceCallBack(wifiP2pInfo: WifiP2pInfo, networkInfo: NetworkInfo)
}
