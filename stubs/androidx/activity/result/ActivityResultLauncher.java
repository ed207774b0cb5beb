package androidx.activity.result;

// Stand-in for AndroidX's ActivityResultLauncher: launch() starts the request whose result goes to
// the callback it was registered with.

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
