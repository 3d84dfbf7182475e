/*
 * Each public method reads one key per entry, either a lower-cased name, a last-modified time or a
 * length, into a map from entry to key, then hands the list and map to sort, which copies the list
 * and sorts the copy. The URI variants query documents through DocumentFile or FileHelper with the
 * given Context, while the legacy variants read java.io.File. Because keys are read once per entry
 * rather than in every comparison, each document or file is queried n times, not n log n.
 */
package grant.wav.to.mp3.utility;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import grant.wav.to.mp3.file.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Sorts file lists by name, date or size: content URI strings (with a Context) and, on legacy
 * devices, paths. Each sort returns a new list.
 */
public class Sorter {

    public enum Sort {
        NAME, DATE, SIZE
    }

    public enum Order {
        ASCENDING, DESCENDING
    }

    public static ArrayList<String> sortByName(Context context, ArrayList<String> files, Order order) {
        // Duplicate entries in the list map to the same key, so they end up next to each other.
        Map<String, Comparable> keys = new HashMap<>();
        for (String file : files) {
            String name = DocumentFile.fromSingleUri(context, Uri.parse(file)).getName();
            // A missing name becomes the empty string, and names are lower-cased in the default
            // locale so "B.wav" and "b.wav" compare as equal.
            keys.put(file, name == null ? "" : name.toLowerCase(Locale.getDefault()));
        }
        return sort(files, keys, order);
    }

    public static ArrayList<String> sortByLastModified(Context context, ArrayList<String> files, Order order) {
        Map<String, Comparable> keys = new HashMap<>();
        for (String file : files) {
            keys.put(file, FileHelper.getLastModified(context, Uri.parse(file)));
        }
        return sort(files, keys, order);
    }

    public static ArrayList<String> sortBySize(Context context, ArrayList<String> files, Order order) {
        Map<String, Comparable> keys = new HashMap<>();
        for (String file : files) {
            keys.put(file, DocumentFile.fromSingleUri(context, Uri.parse(file)).length());
        }
        return sort(files, keys, order);
    }

    public static ArrayList<String> sortFilesByNameLegacy(ArrayList<String> files, Order order) {
        Map<String, Comparable> keys = new HashMap<>();
        for (String file : files) {
            // getName keeps only the part after the last separator, so the folder does not affect
            // the order.
            keys.put(file, new File(file).getName().toLowerCase(Locale.getDefault()));
        }
        return sort(files, keys, order);
    }

    public static ArrayList<String> sortFilesByLastModifiedLegacy(ArrayList<String> files, Order order) {
        Map<String, Comparable> keys = new HashMap<>();
        for (String file : files) {
            // A file that does not exist reports 0 and therefore sorts first in ascending order.
            keys.put(file, new File(file).lastModified());
        }
        return sort(files, keys, order);
    }

    public static ArrayList<String> sortFilesBySizeLegacy(ArrayList<String> files, Order order) {
        Map<String, Comparable> keys = new HashMap<>();
        for (String file : files) {
            keys.put(file, new File(file).length());
        }
        return sort(files, keys, order);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<String> sort(ArrayList<String> files, final Map<String, Comparable> keys, Order order) {
        // Sorting a copy leaves the caller's list in its original order.
        ArrayList<String> sorted = new ArrayList<>(files);
        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Within one call all keys share one type, Strings or Longs, so the raw compareTo
                // compares like with like.
                return keys.get(a).compareTo(keys.get(b));
            }
        };
        // Collections.sort is stable, so entries with equal keys keep their input order;
        // reverseOrder only flips the comparison, so ties keep that order in descending sorts as
        // well.
        Collections.sort(sorted, order == Order.DESCENDING ? Collections.reverseOrder(comparator) : comparator);
        return sorted;
    }
}
