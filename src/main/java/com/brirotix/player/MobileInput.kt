/*
 * Shows a panel that lets a phone or laptop on the same local network edit the current text or
 * multi-field form. A background job picks an IPv4 address, loads the web page from app assets,
 * starts a MobileEditorServer and encodes its URL as a QR bitmap. Server callbacks are reposted to
 * the main thread, where isValid and epoch checks drop events from a closed panel or a different
 * edit. MobileInputState is shared by that job, the dispose handler and the callbacks: closed
 * marks teardown, server holds the running server, and retained records whether the view model
 * took it over.
 */
package com.brirotix.player

import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.brirotix.player.domain.MobileEditorServer
import com.brirotix.player.domain.MobileField
import java.net.Inet4Address
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MobileInput(
    vm: DemoViewModel,
    request: EditRequest,
    currentText: String,
    onChange: (String) -> Unit,
    onConfirm: (String) -> Unit
) {
    val context = LocalContext.current
    val form = request.form
    // Every remembered value uses the same key, the form id or the request when there is no form,
    // so switching edits resets the state, QR, URL and failure flag together and restarts the
    // setup effect.
    val state = remember(form?.id ?: request) { MobileInputState() }
    // Posted callbacks read these holders at run time, so they call the newest onChange and
    // onConfirm even though the server was built with the first ones and the effect does not
    // restart when they change.
    val latestChange = rememberUpdatedState(onChange)
    val latestConfirm = rememberUpdatedState(onConfirm)
    var qr by remember(form?.id ?: request) { mutableStateOf<Bitmap?>(null) }
    var url by remember(form?.id ?: request) { mutableStateOf("") }
    var failed by remember(form?.id ?: request) { mutableStateOf(false) }
    // Disposal sets closed before anything else, so callbacks already posted fail isValid. A
    // server the view model retained is not closed here.
    DisposableEffect(form?.id ?: request) {
        onDispose {
            state.closed = true
            if (!state.retained) state.server?.close()
        }
    }
    LaunchedEffect(form?.id ?: request) {
        // The returned epoch is later compared with vm.mobileEpoch so remote and pairing events
        // from an older control session are ignored.
        val epoch = vm.beginMobileControl()
        try {
            // The address lookup, asset reads and QR encoding block, so they run on the IO
            // dispatcher.
            val result = withContext(Dispatchers.IO) {
                val manager = context.getSystemService(ConnectivityManager::class.java)
                val properties = manager?.run { getLinkProperties(activeNetwork) }
                // Uses the first site-local (or, where the host's network is this machine, the
                // loopback) IPv4 address of the active network; with none, the throw ends in the
                // catch and shows the local-network hint.
                val ip = properties?.linkAddresses?.map { it.address }
                    ?.filterIsInstance<Inet4Address>()
                    ?.firstOrNull { it.isSiteLocalAddress || it.isLoopbackAddress }
                    ?: throw IllegalStateException()
                // Maps each served path to the full bytes of its asset file; a missing asset
                // throws and ends in the catch below.
                val assets = listOf(
                    "/pair.js" to "mobile/pair.js",
                    "/" to "mobile/index.html",
                    "/crypto-js.js" to "mobile/crypto-js.js",
                    "/input.js" to "mobile/input.js"
                ).associate { (path, asset) ->
                    path to context.assets.open(asset).use { stream -> stream.readBytes() }
                }
                val mainHandler = Handler(Looper.getMainLooper())
                // Pairs each field with the value at the same index in form.values, starting the
                // phone page from the form's current contents.
                val formFields = form?.fields?.mapIndexed { i, field ->
                    MobileField(field.title, form.values[i], field.secret, field.numeric, field.limit)
                } ?: emptyList()
                val strings = mapOf(
                    "showRemote" to vm.tr("Ver control", "Show remote"),
                    "typePhone" to vm.tr("Escribir desde el celular", "Type on phone"),
                    "up" to vm.tr("Arriba", "Up"),
                    "down" to vm.tr("Abajo", "Down"),
                    "left" to vm.tr("Izquierda", "Left"),
                    "right" to vm.tr("Derecha", "Right"),
                    "remoteTitle" to vm.tr("Control del televisor", "TV control"),
                    "back" to vm.tr("Volver", "Back"),
                    "lang" to vm.localeTag,
                    "footer" to vm.tr("Control temporal de 5 minutos. Termina al salir de la app o cambiar de perfil.", "Temporary 5-minute control. Ends when you leave the app or switch profiles."), "done" to vm.tr("Listo", "Done"), "previous" to vm.tr("Anterior", "Previous"), "next" to vm.tr("Siguiente", "Next"),
                    "help" to vm.tr("Escribe o pega aquí. En laptop puedes usar Ctrl+V.", "Type or paste here. On a laptop you can use Ctrl+V."),
                    "connected" to vm.tr("Conectado a tu TV", "Connected to your TV"),
                    "sent" to vm.tr("Texto enviado. Continúa en tu TV.", "Text sent. Continue on your TV."),
                    "error" to vm.tr("Sesión terminada. Abre el QR de nuevo.", "Session ended. Open a new QR."),
                    "replace" to vm.tr("Escribe para reemplazar el valor existente", "Type to replace the existing value")
                )
                // Arguments are positional. Change is forwarded only for a plain request, while
                // confirm finishes the form or confirms the value. Selecting a field first applies
                // the current field's value and then shows the chosen index. A field update writes
                // into the form and, when that field is the visible one, also goes to onChange.
                val server = MobileEditorServer(
                    ip,
                    assets,
                    request.title,
                    request.value,
                    request.secret,
                    request.numeric,
                    request.limit,
                    { value -> mainHandler.post { if (isValid(state, vm, form, request) && form == null) latestChange.value(value) } },
                    { value -> mainHandler.post { if (isValid(state, vm, form, request)) if (form != null) vm.finishEditForm(form) else latestConfirm.value(value) } },
                    System::currentTimeMillis, vm.english, formFields, form?.current ?: 0,
                    { index -> mainHandler.post { if (isValid(state, vm, form, request) && form != null) { form.fields[form.current].apply(form.values[form.current]); vm.showFormField(form, index) } } },
                    { index, value -> mainHandler.post { if (isValid(state, vm, form, request) && form != null) { form.update(index, value); if (form.current == index) latestChange.value(value) } } },
                    strings,
                    remoteEnabled = true,
                    onRemote = { name, phase -> mainHandler.post { if (vm.mobileEpoch == epoch && vm.mobileControl === state.server) vm.mobileKeyDispatch?.invoke(name, phase) } },
                    onPairRequest = { ticket, code -> mainHandler.post {
                        val activeServer = state.server
                        // Only one pending pair request is kept: a ticket arriving while one
                        // waits, or after the session or edit changed, is declined at once with
                        // decidePair(ticket, false).
                        if (isValid(state, vm, form, request) && vm.mobileEpoch == epoch && activeServer != null && vm.mobileControl === activeServer && vm.mobilePairRequest == null) vm.mobilePairRequest = MobilePairRequest(activeServer, ticket, code)
                        else activeServer?.decidePair(ticket, false)
                    } }
                )
                // If disposal happened while the server was starting, dispose found no server to
                // close, so it is closed here and the throw skips QR creation.
                if (state.closed) { server.close(); throw IllegalStateException() }
                state.server = server
                // Encodes the full server URL into a 384 by 384 module matrix with a four-module
                // quiet zone.
                val matrix = QRCodeWriter().encode(server.url, BarcodeFormat.QR_CODE, 384, 384, mapOf(EncodeHintType.MARGIN to 4))
                // Paint the QR matrix row by row: set modules black, the rest white.
                Bitmap.createBitmap(384, 384, Bitmap.Config.ARGB_8888).also { image ->
                    image.setPixels(IntArray(384 * 384) { i -> if (matrix[i % 384, i / 384]) android.graphics.Color.BLACK else android.graphics.Color.WHITE }, 0, 384, 0, 0, 384, 384)
                }
            }
            // Closed is checked again because disposal can happen during encoding; otherwise the
            // view model is offered the server for this epoch.
            if (state.closed) state.server?.close() else {
                // Retained is true only when retainMobileControl returns true; a null server
                // counts as false.
                state.retained = state.server?.let { vm.retainMobileControl(it, epoch) } == true
                // When not retained, the QR and URL stay empty, and the server is left for
                // disposal, which closes it because retained is false.
                if (!state.retained) return@LaunchedEffect
                qr = result
                url = state.server?.baseUrl.orEmpty()
            }
        } catch (e: Exception) {
            // Any failure, including no usable address, switches the instructions to the
            // local-network hint; no QR is shown.
            failed = true
        }
    }
    // Keyed on qr so the first sync runs once the server exists, since qr is set after
    // state.server, then again on each text change or field switch. With no form, index 0 is sent.
    LaunchedEffect(qr, currentText, form?.current) {
        state.server?.syncField(request.form?.current ?: 0, currentText)
    }
    Row(Modifier, Arrangement.spacedBy(18.dp), Alignment.Top) {
        // The QR column appears only after a successful, retained setup.
        qr?.let {
            Column(Modifier.width(230.dp), Arrangement.spacedBy(5.dp), Alignment.Start) {
                Image(it.asImageBitmap(), vm.tr("QR para escribir desde el celular", "QR for phone typing"), Modifier.size(205.dp))
                Txt(url, 14, accent, maxLines = 2)
            }
        }
        Column(Modifier.weight(1f), Arrangement.spacedBy(8.dp), Alignment.Start) {
            Txt(vm.tr("Desde tu celular", "From your phone"), 19, bold = true)
            // The failure flag picks between the scanning instructions and the hint to join a
            // local network or use the remote.
            Txt(vm.tr(
                if (failed) "Conecta el Fire TV a tu red local o escribe con el mando."
                else "Escanea el QR para escribir y usar las flechas y OK. Ambos dispositivos deben estar en la misma red.",
                if (failed) "Connect Fire TV to your local network or type with the remote."
                else "Scan the QR to type and use arrows and OK. Both devices must be on the same network."
            ), 15, muted, maxLines = 6)
            Txt(vm.tr("Celular o laptop: abre esta dirección, comprueba el código en ambas pantallas y permite la conexión en la TV. Luego pega el texto.", "Phone or laptop: open this address, compare the code on both screens and allow the connection on the TV. Then paste your text."), 14, muted, maxLines = 4)
            Txt(vm.tr("Control temporal · 5 minutos", "Temporary control · 5 minutes"), 12, accent)
        }
    }
}

/** True while this input is open and the view model still edits the same form, or the same request when there is no form. */
private fun isValid(state: MobileInputState, vm: DemoViewModel, form: EditForm?, request: EditRequest): Boolean =
    !state.closed && (vm.edit?.let { if (form != null) it.form === form else it === request } ?: false)
