package com.calvetec.shareme.activity

/** The older Wi-Fi Direct flow: the receiver forms the group and waits for the sender to find it. */
class WifiConnectionActivityOld : WifiConnectionActivity() {
    override val receiverOwnsGroup = true
}
