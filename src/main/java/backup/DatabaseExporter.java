package backup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;

/**
 * Writes the notifications and the exclude list to nhbackup.xml at the root of external storage,
 * as the restore reads it: {@code <table name=…><row><col>…} with every column in order, column 0
 * the _id. A null column is empty; any other is "=" and its URL-encoded value, which
 * com.jalratec.nh.Utils.decodeBackupColumn turns back.
 */
public class DatabaseExporter {
    private final SQLiteDatabase db;

    public DatabaseExporter(SQLiteDatabase db) {
        this.db = db;
    }

    public void export() throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "nhbackup.xml");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<database>\n");
            for (String table : new String[]{"notificationsTable", "excludeTable"}) {
                out.write("<table name=\"" + table + "\">\n");
                try (Cursor cursor = db.rawQuery("SELECT * FROM " + table + " ORDER BY _id", null)) {
                    while (cursor.moveToNext()) {
                        out.write("<row>");
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            String value = cursor.getString(i);
                            out.write("<col>" + (value == null ? "" : "=" + URLEncoder.encode(value, "UTF-8")) + "</col>");
                        }
                        out.write("</row>\n");
                    }
                }
                out.write("</table>\n");
            }
            out.write("</database>\n");
        }
    }
}
