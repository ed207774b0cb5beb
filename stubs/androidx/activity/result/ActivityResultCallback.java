package androidx.activity.result;

// Stand-in for AndroidX's ActivityResultCallback: receives the result of a launched intent.

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
