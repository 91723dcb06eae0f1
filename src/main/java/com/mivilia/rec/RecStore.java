package com.mivilia.rec;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Índice de grabaciones: un array JSON en disco (index.json), cargado al
 * crear y reescrito en cada save(). Los registros son objetos vivos que
 * RecManager edita antes de guardar. */
public class RecStore {

    private final File file;
    private final List<JSONObject> items = new ArrayList<>();

    public RecStore(File file) {
        this.file = file;
        try {
            JSONArray a = new JSONArray(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) items.add(o);
            }
        } catch (Exception e) {
            // A missing or unreadable index starts empty.
        }
    }

    /** Copia de la lista con los mismos objetos. */
    public synchronized List<JSONObject> all() { return new ArrayList<>(items); }

    public synchronized JSONObject get(String id) {
        for (JSONObject r : items) if (id.equals(r.optString("id"))) return r;
        return null;
    }

    public synchronized void add(JSONObject r) {
        items.add(r);
        save();
    }

    public synchronized void remove(String id) {
        items.removeIf(r -> id.equals(r.optString("id")));
        save();
    }

    /** Se escribe a un temporal y se renombra, para no dejar un índice a medias. */
    public synchronized void save() {
        JSONArray a = new JSONArray();
        for (JSONObject r : items) a.put(r);
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            os.write(a.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return;
        }
        tmp.renameTo(file);
    }
}
