package model;

/**
 * One filter rule: a pattern for one package, or for every package when the package is "all".
 */
public class FilterEntry {
    private String packageName;
    private String pattern;
    private int matchCount;
    private boolean checked;

    public FilterEntry(String packageName, String pattern, int matchCount) {
        this.packageName = packageName;
        this.pattern = pattern;
        this.matchCount = matchCount;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPattern() {
        return pattern;
    }

    public String getText() {
        return pattern;
    }

    public int getMatchCount() {
        return matchCount;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
