// Stand-in for Firebase Firestore's DocumentReference: reads and replaces one document of the
// local document store (see FirebaseFirestore). Its tasks complete on the main thread, so
// listeners added without an executor run there, as with Firestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.answer(new DocumentSnapshot(firestore.read(collection, id)), null);
    }

    public Task<Void> set(Map<String, Object> data) {
        try {
            firestore.write(collection, id, data);
            return FirebaseFirestore.answer(null, null);
        } catch (IOException e) {
            return FirebaseFirestore.answer(null, e);
        }
    }
}
