package p1;

// Stand-in for the licence library's obfuscator (shrunk name a_2). The licence server can't be
// had, so nothing is ever stored for it to obfuscate.

public class a_2 {
    public a_2(byte[] salt, String packageName, String deviceId) {
    }
}
