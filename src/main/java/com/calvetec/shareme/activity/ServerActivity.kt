package com.calvetec.shareme.activity

/**
 * The transfer screen of the hotspot host (the side that serves the link). Its rows show a
 * cancel button; the sockets carry one stream for all files, so cancelling a file stops the
 * transfer.
 */
class ServerActivity : HotspotTransferActivity() {
    fun cancelTransfer(position: Int) {
        isCancelled = true
        senderClass?.closeSocket()
        sendFileDataClass?.closeSocket()
        receiverClass?.closeSocket()
        receiveFileDataClass?.closeSocket()
    }
}
