package androidx.appcompat.app;

// Stand-in for an AndroidX type (shrunk name r0_2) that the app uses only to pick a constructor
// overload.

public class r0_2 {
}
