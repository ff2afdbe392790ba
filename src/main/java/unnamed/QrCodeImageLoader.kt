/*
 * Encodes the current device id and user id as a JSON object into a QR code bitmap and puts it
 * into the given ImageView.
 */
package unnamed

import android.graphics.Bitmap
import android.widget.ImageView

import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

object QrCodeImageLoader {

    /**
     * Any encoding error is swallowed and leaves the ImageView unchanged. The bitmap is 129.dp on
     * each side.
     */
    fun generateQrCode(iv: ImageView) {
        try {
            // 生成二维码内容
            val encoder = BarcodeEncoder()
            val bitmap: Bitmap = encoder.encodeBitmap(
                getQrContent(),
                BarcodeFormat.QR_CODE,
                129.dp,
                129.dp
            )
            iv.setImageBitmap(bitmap)
        } catch (e: Exception) {
        }
    }

    private fun getQrContent(): String {
        val gson = Gson()
        val map = mapOf(
            "SCAN_DEVICE_ID" to AccountState.deviceId,
            "SCAN_USER_ID" to AccountState.userId(),
        )
        return gson.toJson(map)
    }
}
