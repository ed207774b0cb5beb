package androidx.appcompat.widget;

// Stand-in for AndroidX SearchView's query listener (shrunk name z2): c() on every text change,
// b() on close.

public interface z2 {
    void b();

    void c(String text);
}
