package ru.zenrovia.clouddrive.enroll

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import ru.zenrovia.clouddrive.util.AppLog

/**
 * Сканер QR для привязки: превью камеры, каждый кадр — в ZXing. Первый распознанный текст
 * возвращается в extra "qr_raw" (RESULT_OK); назад или отказ в камере — RESULT_CANCELED без данных.
 */
@Suppress("DEPRECATION") // android.hardware.Camera: без лишних зависимостей, есть на всех API 26+
class QrScanActivity : ComponentActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private var camera: Camera? = null
    private var done = false
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }

    private val askCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startPreview() else {
            Toast.makeText(this, "Нет доступа к камере", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private lateinit var surface: SurfaceView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        surface = SurfaceView(this)
        setContentView(surface)
        surface.holder.addCallback(this)
        setResult(RESULT_CANCELED)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startPreview()
        } else {
            askCamera.launch(Manifest.permission.CAMERA)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) = stopPreview()

    override fun onPause() {
        super.onPause()
        stopPreview()
    }

    private fun startPreview() {
        if (camera != null || done || !surface.holder.surface.isValid) return
        try {
            val cam = Camera.open() ?: error("Камера недоступна")
            cam.setDisplayOrientation(90)
            cam.parameters = cam.parameters.apply {
                if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in supportedFocusModes) {
                    focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                }
            }
            cam.setPreviewDisplay(surface.holder)
            cam.setPreviewCallback(this)
            cam.startPreview()
            camera = cam
        } catch (e: Exception) {
            AppLog.w("QR: камера не открылась", e)
            Toast.makeText(this, e.message ?: "Камера недоступна", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun stopPreview() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    override fun onPreviewFrame(data: ByteArray?, cam: Camera) {
        if (done || data == null) return
        val size = cam.parameters.previewSize
        val text = decode(data, size.width, size.height) ?: return
        done = true
        setResult(RESULT_OK, Intent().putExtra("qr_raw", text))
        finish()
    }

    private fun decode(yuv: ByteArray, width: Int, height: Int): String? = try {
        val source = PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false)
        reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
    } catch (_: Exception) {
        null
    } finally {
        reader.reset()
    }
}
