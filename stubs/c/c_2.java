package c;

// Stand-in for AndroidX's CreateDocument result contract (shrunk name c.c_2): turns the document
// picker's result into the picked document's Uri, or null when the pick was cancelled.

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class c_2 {
    public Uri parseResult(int resultCode, Intent intent) {
        return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
    }
}
