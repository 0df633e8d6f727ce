// Stand-in for Firebase Firestore: a small document store on this machine. Its documents live in
// the JSON file named by the system property "firestore.file" ({"collection": {"docId": {field:
// value}}}), loaded at first use and saved on every set; without the property they stay in memory.
// Numbers come back as Firestore gives them: whole numbers as Long, others as Double.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private static final Gson gson = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final String file;
    private final Map<String, Object> collections;

    private FirebaseFirestore(String file) {
        this.file = file;
        Map<String, Object> loaded = null;
        try {
            if (file != null && Files.exists(Paths.get(file)))
                loaded = copy(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("Could not read " + file, e);
        }
        collections = loaded != null ? loaded : new LinkedHashMap<>();
    }

    /**
     * One store for the process; it is read again when "firestore.file" names another file than
     * the loaded one.
     */
    public static synchronized FirebaseFirestore getInstance() {
        String file = System.getProperty("firestore.file");
        if (instance == null || !Objects.equals(file, instance.file))
            instance = new FirebaseFirestore(file);
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        // Any string is accepted here, unlike Firestore, which throws for a null path or one that
        // does not name a collection.
        return new CollectionReference(this, collectionPath);
    }

    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> read(String collection, String id) {
        Map<String, Object> documents = (Map<String, Object>) collections.get(collection);
        return documents == null ? null : (Map<String, Object>) documents.get(id);
    }

    /** Replaces the document, as set without merge does, and writes the file. */
    @SuppressWarnings("unchecked")
    synchronized void write(String collection, String id, Map<String, Object> data) throws IOException {
        Map<String, Object> documents = (Map<String, Object>) collections.get(collection);
        if (documents == null) {
            documents = new LinkedHashMap<>();
            collections.put(collection, documents);
        }
        documents.put(id, copy(gson.toJson(data)));
        if (file != null) {
            Path path = Paths.get(file);
            if (path.getParent() != null)
                Files.createDirectories(path.getParent());
            Files.write(path, gson.toJson(collections).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Completes the task on the main thread, after the caller's code has run, as the server's answer would. */
    static <T> Task<T> answer(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null)
                source.setException(error);
            else
                source.setResult(result);
        });
        return source.getTask();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(String json) {
        return gson.fromJson(json, Map.class);
    }
}
