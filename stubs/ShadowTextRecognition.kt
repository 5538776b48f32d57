// Stands in for ML Kit on-device text recognition (OCR), which does not run under Robolectric:
// TextRecognition.getClient hands out a recognizer that finds no text.
package com.ixderen.stubs

import android.graphics.Bitmap
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implements

@Implements(value = TextRecognition::class, isInAndroidSdk = false)
class ShadowTextRecognition {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer {
            // On a phone ML Kit's MlKitInitProvider does this at start; Robolectric does not start it,
            // and InputImage needs it.
            MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication())
            return NoTextRecognizer()
        }
    }
}

class NoTextRecognizer : TextRecognizer {
    private fun noText(): Task<Text> = Tasks.forResult(Text("", emptyList<Text.TextBlock>()))

    override fun process(image: InputImage) = noText()

    override fun process(image: MlImage) = noText()

    override fun process(bitmap: Bitmap, rotationDegrees: Int) = noText()

    override fun process(image: Image, rotationDegrees: Int) = noText()

    override fun process(image: Image, rotationDegrees: Int, matrix: android.graphics.Matrix) = noText()

    override fun process(buffer: ByteBuffer, width: Int, height: Int, rotationDegrees: Int, format: Int) = noText()

    override fun getDetectorType() = Detector.TYPE_TEXT_RECOGNITION

    override fun getOptionalFeatures(): Array<Feature> = emptyArray()

    override fun close() {}
}
