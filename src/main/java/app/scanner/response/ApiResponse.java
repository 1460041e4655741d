/*
 * Turns a nested map from a parsed API reply into typed sections: info for status and count,
 * dataset for the item list and paging, and error. Each section is built only when its key holds a
 * non-null value, so a field stays null when its part is missing or rawData is null. Nested values
 * are cast straight to HashMap, List or int, so a value of another type throws ClassCastException
 * out of the constructor.
 */
package app.scanner.response;

import java.util.HashMap;
import java.util.List;

public class ApiResponse {

    /**
     * This stays null unless rawData has a non-null "info" entry.
     */
    public Info info = null;

    public Dataset dataset = null;

    public ApiError error = null;

    /**
     * Info, Dataset and ApiError are inner classes, so each instance is tied to the ApiResponse
     * that created it.
     */
    public class Info {
        public String status = null;
        public int count = 0;
        public String statusKey = null;

        /**
         * Returns 0 when the reply had no "count".
         */
        public int getCount() {
            return count;
        }

        public final void setMessage(String message) {}
    }

    public class Dataset {
        /**
         * This holds the list stored under "data" (not "items") by reference, one map per record.
         */
        public List<HashMap<String, Object>> items = null;
        public Page page = null;

        /**
         * Page is nested inside Dataset, so it must be created through a Dataset instance, as the
         * constructor does.
         */
        public class Page {
            public final void setCounterPerPage(int counterPerPage) {}
            public final void setCurrentPage(int currentPage) {}
            public final void setEndPage(int endPage) {}
            public final void setFetchRecordCount(int fetchRecordCount) {}
            public final void setNextPage(int nextPage) {}
            public final void setPageSize(int pageSize) {}
            public final void setPrevPage(int prevPage) {}
            public final void setStartPage(int startPage) {}
            public final void setTotalPageCount(int totalPageCount) {}
            public final void setTotalRecordCount(int totalRecordCount) {}
        }
    }

    public class ApiError {
        public final void setMessage(String message) {}
        public final void setType(String type) {}
    }

    /**
     * Reads the top-level keys "info", "dataset" and "error" independently, so a reply can fill
     * any mix of the three fields.
     */
    public ApiResponse(HashMap<String, Object> rawData) {

        if(rawData != null) {

            if(rawData.get("info") != null) {

                info = new Info();
                HashMap<String, Object> map = (HashMap<String, Object>) rawData.get("info");

                if(map.get("status") != null) info.status = map.get("status").toString();
                // The unboxing cast needs an Integer. A count parsed as Long or Double, for
                // example 3.0, throws ClassCastException instead of being converted.
                if(map.get("count") != null) info.count = (int) map.get("count");
                if(map.get("statusKey") != null) info.statusKey = map.get("statusKey").toString();
                if(map.get("message") != null) info.setMessage(map.get("message").toString());
            }

            if(rawData.get("dataset") != null) {

                dataset = new Dataset();
                HashMap<String, Object> map = (HashMap<String, Object>) rawData.get("dataset");

                if(map.get("data") != null)
                    dataset.items = (List<HashMap<String, Object>>) map.get("data");

                if(map.get("page") != null) {

                    // dataset was created just above, so this always creates a new Page when
                    // "page" is present.
                    if(dataset.page == null)
                        dataset.page = dataset.new Page();
                    Dataset.Page page = dataset.page;

                    HashMap<String, Object> pageMap = (HashMap<String, Object>) map.get("page");
                    // Each paging value follows the same rule: a missing key is skipped, and a
                    // present one must be an Integer or the cast throws.
                    if(pageMap.get("currentPage") != null) page.setCurrentPage((int) pageMap.get("currentPage"));
                    if(pageMap.get("counterPerPage") != null) page.setCounterPerPage((int) pageMap.get("counterPerPage"));
                    if(pageMap.get("pageSize") != null) page.setPageSize((int) pageMap.get("pageSize"));
                    if(pageMap.get("fetchRecordCount") != null) page.setFetchRecordCount((int) pageMap.get("fetchRecordCount"));
                    if(pageMap.get("totalRecordCount") != null) page.setTotalRecordCount((int) pageMap.get("totalRecordCount"));
                    if(pageMap.get("startPage") != null) page.setStartPage((int) pageMap.get("startPage"));
                    if(pageMap.get("endPage") != null) page.setEndPage((int) pageMap.get("endPage"));
                    if(pageMap.get("prevPage") != null) page.setPrevPage((int) pageMap.get("prevPage"));
                    if(pageMap.get("nextPage") != null) page.setNextPage((int) pageMap.get("nextPage"));
                    if(pageMap.get("totalPageCount") != null) page.setTotalPageCount((int) pageMap.get("totalPageCount"));
                }
            }

            // The error section is read even when info and dataset are present.
            if(rawData.get("error") != null) {

                error = new ApiError();
                HashMap<String, Object> map = (HashMap<String, Object>) rawData.get("error");

                if(map.get("type") != null) error.setType(map.get("type").toString());
                if(map.get("message") != null) error.setMessage(map.get("message").toString());
            }
        }
    }
}
