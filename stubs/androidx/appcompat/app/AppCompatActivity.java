package androidx.appcompat.app;

// Stand-in for AndroidX AppCompatActivity: an l_2 whose support action bar wraps the framework one.

public class AppCompatActivity extends l_2 {
    public ActionBar getSupportActionBar() {
        return t();
    }
}
