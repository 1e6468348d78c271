/*
 * Checks whether the app holds the camera permission and, when it does not, shows a dialog that
 * sends the user to this app's system details settings screen. The confirm button launches that
 * screen and then closes the dialog. If launching throws, the dialog stays open and a local flag
 * adds an error line below the instructions. Each piece of text is given in paired Chinese and
 * English forms.
 */
package chat.inorivoice.android

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.PermissionChecker

/**
 * Compares the grant state with PERMISSION_GRANTED, so both a plain denial and an app-op denial
 * count as not allowed.
 */
fun cameraPermissionAllowed(context: Context): Boolean =
    PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

@Composable
fun CameraPermissionDialog(m: InoriModel, dismiss: () -> Unit) {
    val context = LocalContext.current
    // Remembered across recompositions but reset when the dialog leaves composition, so the error
    // line only lasts until the dialog closes.
    var failed by remember { mutableStateOf(false) }
    FixedConfirmationDialog(
        m.t("摄像头访问被系统阻止", "Camera access blocked"),
        dismiss,
        {
            TextButton(dismiss) { Text(m.t("取消", "Cancel")) }
            Button({
                try {
                    // The package: URI points the settings screen at this app rather than at the
                    // general app list.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${context.packageName}"),
                        )
                    )
                    // Runs only after startActivity returns, so a thrown exception leaves the
                    // dialog visible to show the error.
                    dismiss()
                } catch (_: ActivityNotFoundException) {
                    failed = true
                } catch (_: SecurityException) {
                    failed = true
                }
            }) {
                Text(m.t("打开应用设置", "Open app settings"))
            }
        },
    ) {
        Text(
            m.t(
                "请在应用权限中允许 Inori 在使用期间访问摄像头，然后返回并重新开启摄像头。",
                "Allow camera access while using Inori in app permissions, then return and turn the camera on again.",
            )
        )
        // Shown in addition to the normal instructions, not instead of them.
        if (failed) {
            Text(
                m.t(
                    "无法打开应用设置。请从系统设置进入 Inori 的应用权限。",
                    "Could not open app settings. Open Inori’s app permissions from system settings.",
                ),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
