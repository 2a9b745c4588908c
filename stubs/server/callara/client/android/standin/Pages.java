package callara.client.android.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToLongFunction;

/**
 * The two paging styles of the API (SERVER.md §1.2; stand-in server, tests and the start class). Style T: request
 * {time, pageSize}, time 0 = first page, answer {list, count, time} with time the cursor of the next
 * page (> 1). Style P: request {pageNum (1-based), pageSize}, answer {list, count}.
 */
public final class Pages {

    private Pages() {
    }

    /** Style T: the items of a newest-first list that are older than cursor (0 = from the start). */
    public static <T> List<T> byTime(List<T> newestFirst, ToLongFunction<T> time, long cursor, int pageSize) {
        List<T> page = new ArrayList<T>();
        for (T item : newestFirst) {
            if (page.size() == pageSize) {
                break;
            }
            if (cursor <= 1 || time.applyAsLong(item) < cursor) {
                page.add(item);
            }
        }
        return page;
    }

    /** Style T over an oldest-first list: the items newer than cursor (0 = from the start). */
    public static <T> List<T> afterTime(List<T> oldestFirst, ToLongFunction<T> time, long cursor, int pageSize) {
        List<T> page = new ArrayList<T>();
        for (T item : oldestFirst) {
            if (page.size() < pageSize && (cursor <= 1 || time.applyAsLong(item) > cursor)) {
                page.add(item);
            }
        }
        return page;
    }

    /** Style T: the cursor of the next page, the time of the page's last item (or the request's). */
    public static <T> long next(List<T> page, ToLongFunction<T> time, long cursor) {
        return page.isEmpty() ? Math.max(cursor, 2) : time.applyAsLong(page.get(page.size() - 1));
    }

    /** Style P. */
    public static <T> List<T> byNumber(List<T> list, int pageNum, int pageSize) {
        int from = Math.max(pageNum - 1, 0) * pageSize;
        return new ArrayList<T>(list.subList(Math.min(from, list.size()), Math.min(from + pageSize, list.size())));
    }
}
