package licensing;

// Stand-in for the licence library's callback as the app names it: the same as p1.k_2.

public interface LicenseCallback extends p1.k_2 {
}
