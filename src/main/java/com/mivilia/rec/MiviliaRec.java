package com.mivilia.rec;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

// Puente Cordova: el trabajo lo hace el runtime (RecRuntime).
public class MiviliaRec extends CordovaPlugin {
  private static final String TAG = "MiviliaRec";
  private static final int PICK_REQUEST = 7413;

  private CallbackContext pickCallback;
  private boolean pickForDownloads;
  // único canal de eventos empujados al WebView. Volátil: se lee desde
  // otros hilos (sendDlEvent) mientras se registra desde el de JS.
  private static volatile CallbackContext dlEvents;

  /** Empuja un evento al WebView si hay oyente (no rompe si no). */
  static void sendDlEvent(String name) {
    // Read the volatile field once, so a re-registration between the null check and the send
    // cannot change which callback is used.
    CallbackContext cb = dlEvents;
    if (cb == null) return;
    try {
      PluginResult r = new PluginResult(PluginResult.Status.OK, name);
      // Without keepCallback Cordova drops the callback after one result, and later events would
      // be lost.
      r.setKeepCallback(true);
      cb.sendPluginResult(r);
    } catch (Throwable t) {
      Log.w(TAG, "evento: " + t);
    }
  }

  @Override
  protected void pluginInitialize() {
    // Si quedó trabajo pendiente, re-enganchar el servicio antes de
    // cualquier llamada desde JS.
    try {
      RecRuntime rt = RecRuntime.get(cordova.getContext());
      if (rt.manager.hasWork()) rt.ensureService();
    } catch (Throwable t) {
      Log.w(TAG, "init: " + t);
    }
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext cb) {
    if (action.equals("pickFolder")) {
      // args[0]: "downloads" -> la carpeta es destino de descargas; el resto
      // es el destino de grabación.
      pickFolder(cb, "downloads".equals(args.optString(0, "")));
      return true;
    }
    if (action.equals("dlEvents")) {
      // Un único oyente: registra el callback y devuelve NO_RESULT
      // (manteniendo el canal vivo, keepCallback).
      dlEvents = cb;
      PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
      r.setKeepCallback(true);
      cb.sendPluginResult(r);
      return true;
    }
    if (action.equals("dlNotify")) {
      // args: [title, text, percent, pauseLabel, channel] ya resueltos
      // desde la web; se pasan al servicio de descargas.
      try {
        Context ctx = cordova.getContext();
        Intent i = new Intent(ctx, DlService.class)
            .setAction("com.mivilia.rec.DL_UPDATE")
            .putExtra("title", args.optString(0, ""))
            .putExtra("text", args.optString(1, ""))
            .putExtra("percent", args.optInt(2, -1))
            .putExtra("pauseLabel", args.optString(3, ""))
            .putExtra("channel", args.optString(4, ""));
        // From API 26 a service started from the background must use startForegroundService, and
        // Android then expects it to call startForeground shortly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
        cb.success();
      } catch (Throwable t) {
        Log.w(TAG, "dlNotify: " + t);
        cb.error(String.valueOf(t.getMessage()));
      }
      return true;
    }
    if (action.equals("dlStop")) {
      // Para el servicio de descargas.
      try {
        Context ctx = cordova.getContext();
        ctx.stopService(new Intent(ctx, DlService.class));
        cb.success();
      } catch (Throwable t) {
        cb.error(String.valueOf(t.getMessage()));
      }
      return true;
    }
    if (action.equals("forgetFolder")) {
      // Quita una carpeta registrada; responde 1 si existía, 0 si no.
      cordova.getThreadPool().execute(() -> {
        try {
          cb.success(RecRuntime.get(cordova.getContext()).removeFolder(args.optString(0, "")) ? 1 : 0);
        } catch (Throwable t) {
          cb.error(String.valueOf(t.getMessage()));
        }
      });
      return true;
    }
    if (action.equals("info")) {
      // IO en hilo de fondo para no congelar la JS.
      cordova.getThreadPool().execute(() -> {
        try {
          RecRuntime rt = RecRuntime.get(cordova.getContext());
          // startHttp returns the port; the base URL only points to loopback.
          int port = rt.startHttp();
          JSONObject r = new JSONObject();
          r.put("available", true);
          r.put("base", "http://127.0.0.1:" + port);
          r.put("token", rt.token);
          r.put("dir", rt.manager.dir().getAbsolutePath());
          cb.success(r);
        } catch (Throwable t) {
          Log.e(TAG, "info falló", t);
          cb.error(String.valueOf(t.getMessage()));
        }
      });
      return true;
    }
    // false makes Cordova report the action as unknown.
    return false;
  }

  private void pickFolder(CallbackContext cb, boolean forDownloads) {
    // Only one pick is tracked; a second pickFolder before the result replaces the first callback.
    pickCallback = cb;
    pickForDownloads = forDownloads;
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    try {
      cordova.startActivityForResult(this, i, PICK_REQUEST);
    } catch (ActivityNotFoundException e) {
      // Clear the pending callback so a later result cannot answer this call a second time.
      pickCallback = null;
      cb.error("unavailable");
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results for other request codes, or with no pick pending, are ignored.
    if (requestCode != PICK_REQUEST || pickCallback == null) return;
    CallbackContext cb = pickCallback;
    // Cleared before answering, so each pick is answered at most once.
    pickCallback = null;
    if (resultCode != android.app.Activity.RESULT_OK || data == null || data.getData() == null) {
      cb.success(new JSONObject()); // cancelar = no-op, no es un error de UI
      return;
    }
    Uri tree = data.getData();
    try {
      // Persisting the grant keeps the tree usable after restarts. A refusal throws and ends as
      // "denied".
      cordova.getContext().getContentResolver().takePersistableUriPermission(
          tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      String doc = DocumentsContract.getTreeDocumentId(tree);
      Uri docUri = DocumentsContract.buildDocumentUriUsingTree(tree, doc);
      String name = "";
      Cursor c = cordova.getContext().getContentResolver().query(docUri,
          new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
      // No cursor or no row leaves the name as "".
      try { if (c != null && c.moveToFirst()) name = c.getString(0); } finally { if (c != null) c.close(); }
      RecRuntime rt = RecRuntime.get(cordova.getContext());
      String key = rt.addFolder(tree.toString(), name);
      JSONObject r = new JSONObject();
      r.put("key", key);
      // getString can return null, so the reply always carries a string.
      r.put("name", name == null ? "" : name);
      // "downloads" -> destino de descargas; el resto -> destino de grabación.
      r.put("storage", pickForDownloads ? rt.downloads.setTarget(key) : rt.manager.setTarget(key));
      cb.success(r);
    } catch (Exception e) {
      Log.e(TAG, "carpeta no válida", e);
      cb.error("denied");
    }
  }
}
