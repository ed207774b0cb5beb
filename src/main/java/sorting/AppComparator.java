package sorting;

import java.util.Comparator;

import model.NotificationEntry;

/**
 * Orders main-list entries by app label, ignoring case.
 */
public class AppComparator implements Comparator<NotificationEntry> {
    @Override
    public int compare(NotificationEntry first, NotificationEntry second) {
        return first.getName().compareToIgnoreCase(second.getName());
    }
}
