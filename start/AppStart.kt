// The start: launches the app under Robolectric, its host here, as Android would, with the modem
// stand-in paired, and saves the first screen to target/start.png. Run it with
// mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
import android.graphics.Bitmap
import android.os.Looper
import androidx.core.view.drawToBitmap
import com.calrotor.cell.MainActivity
import java.io.File
import modem.Modem
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        Modem.pair("Modem")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        File("target/start.png").outputStream().use {
            activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
