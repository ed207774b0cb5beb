package p1;

// Stand-in for the licence library's checker callback (shrunk name k_2).

public interface k_2 {
    void onUnlicensed();

    void onApplicationError(int errorCode);
}
