/*
 * Static helpers with no shared state: argument checks that throw on bad input, depth-first walks
 * over jsoup node trees, zip extraction, JSON and database-cursor conversion into plain maps and
 * lists, QR decoding with ZXing, combinatorial counting for barcode width patterns, and a server
 * call that retries after a token refresh. unzipArchive hands each file entry to unzipEntry, and
 * both read the same ZipInputStream. toMap and toList recurse into each other, and jsonToRecord
 * and cursorToList are built on them. countSequences depends on sum and binomial. fetchVerified
 * calls refreshAuthToken, which writes new tokens into preferences, and then reads the access
 * token back from preferences for its retry.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.internal.Streams;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import app.scan.util.CommonUtil;
import app.scan.util.FileUtil;
import app.scanner.ScannerApi;
import app.scanner.response.ApiResponse;
import app.scanner.response.KeyConvertingMap;

import org.jsoup.Connection;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.jsoup.select.Evaluator;
import org.jsoup.select.NodeVisitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommonUtils {
    /**
     * Throws IllegalArgumentException without a message when expression is false, and otherwise
     * returns.
     */
    public static void requireTrueOrFail(boolean expression) {
        if (expression) {
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Throws IllegalArgumentException without a message when expression is false.
     */
    public static void requireTrueNoMessage(boolean expression) {
        if (expression) {
            return;
        }
        throw new IllegalArgumentException();
    }

    public static void requireTrueWithMessage(boolean expression, String message) {
        if (expression) {
            return;
        }
        throw new IllegalArgumentException(message);
    }

    // Depth-first walk below root, collecting every element the evaluator matches
    public static Elements selectNodes(Evaluator evaluator, Element root) {
        // The walk starts at root itself, so root is tested too, and evaluator.matches always gets
        // root as its scope argument.
        Elements elements = new Elements();
        Node node = root;
        // depth counts levels below root and is 0 only at root, so the climbing loop never goes
        // above root.
        int depth = 0;
        while (node != null) {
            if (node instanceof Element) {
                Element element = (Element) node;
                if (evaluator.matches(root, element)) {
                    elements.add(element);
                }
            }
            // Example: a root with children A (which holds B) and C is visited in the order root,
            // A, B, C. After C the walk climbs back to root and stops.
            if (node.childNodeSize() > 0) {
                node = node.childNode(0);
                depth = depth + 1;
            } else {
                // Climbs until it reaches an ancestor that has a next sibling, or until it is back
                // at root.
                while ((node.nextSibling() == null) && (depth > 0)) {
                    node = node.parentNode();
                    depth = depth - 1;
                }
                // This also ends the walk at once when root has no children.
                if (node == root) {
                    break;
                }
                node = node.nextSibling();
            }
        }
        return elements;
    }

    /**
     * Same kind of check as requireNonNull, but the caller supplies the message.
     */
    public static void requireNonNullWithMessage(Object obj, String message) {
        if (obj != null) {
            return;
        }
        throw new IllegalArgumentException(message);
    }

    public static void requireFalseWithMessage(boolean expression, String message) {
        if (expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Both null and "" fail; a string of spaces passes.
     */
    public static void requireNotEmptyWithMessage(String s, String message) {
        if ((s != null) && !(s.length() == 0)) {
            return;
        }
        throw new IllegalArgumentException(message);
    }

    public static void requireNotEmpty(String s) {
        if (s == null || s.length() == 0) {
            throw new IllegalArgumentException("String must not be empty");
        }
    }

    /**
     * Copies the bytes of the current entry into unzipedFile, creating its parent directories
     * first. Reading stops where ZipInputStream reports the end of that entry, which leaves the
     * stream ready for getNextEntry. Any failure is logged and rethrown.
     */
    public static void unzipEntry(File unzipedFile, ZipInputStream zipIn) throws IOException {
        try {
            // For an entry path with no parent, new File(null) throws; the catch logs and rethrows,
            // so unzipArchive returns false.
            File fileDirectory = new File(unzipedFile.getParent());
            if (!fileDirectory.exists()) {
                fileDirectory.mkdirs();
            }
            FileOutputStream fout = new FileOutputStream(unzipedFile);
            byte[] buffer = new byte[2048];
            int len;
            // read returns -1 at the end of the current entry, not at the end of the archive.
            while ((len = zipIn.read(buffer)) > 0) {
                fout.write(buffer, 0, len);
            }
            fout.close();
        } catch (Exception ex) {
            android.util.Log.e("ZipUtil", "unzipEntryFile: " + ex.toString());
            throw ex;
        }
    }

    /**
     * Formats the current time with the given pattern in the default time zone and locale. For
     * example, "yyyyMMdd" yields eight digits. An invalid pattern makes SimpleDateFormat throw,
     * which is caught and logged, and "" is returned.
     */
    public static String currentDateTime(String format) {
        String date = "";
        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            date = sdf.format(cal.getTime());
        } catch (Exception e) {
            android.util.Log.e("getCurrentDateTime", e.toString());
        }

        return date;
    }

    /**
     * Returns target unchanged when it is already a Writer; otherwise returns Gson's adapter,
     * which forwards writes to the Appendable.
     */
    public static Writer asWriter(Appendable target) {
        if (!(target instanceof Writer)) {
            return Streams.writerForAppendable(target);
        }
        return (Writer) target;
    }

    /**
     * Extracts every entry of the archive under outDirectory and returns true, or returns false
     * after logging the first exception. Entries already written stay on disk after a failure.
     */
    public static boolean unzipArchive(String zipModelFile, String outDirectory) {
        FileInputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;
        boolean returnValue = true;
        try {
            fileInputStream = new FileInputStream(zipModelFile);
            zipInputStream = new ZipInputStream(fileInputStream);
            // The trailing separator keeps a sibling such as "/out2" from matching the prefix
            // "/out".
            String outCanonicalPath = new File(outDirectory).getCanonicalPath() + File.separator;
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                android.util.Log.e("Decompress", "Unzipping " + zipEntry.getName());

                // getCanonicalPath resolves "..", so an entry named "../x" resolves outside the
                // output directory and is skipped by the check below.
                File unzipedFile = new File(outDirectory, zipEntry.getName());
                // Skip entries whose path would leave the output directory
                if (!unzipedFile.getCanonicalPath().startsWith(outCanonicalPath)) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    FileUtil.makeDirectory(outDirectory + "/" + zipEntry.getName());
                } else {
                    // unzipEntry consumes the current entry's bytes from the shared stream before
                    // the next getNextEntry call.
                    unzipEntry(unzipedFile, zipInputStream);
                }
            }
            zipInputStream.close();
        } catch (Exception e) {
            android.util.Log.e("ZipUtil", "unzip", e);
            returnValue = false;
        } finally {
            // Both streams are closed whether the loop succeeds or fails; errors while closing are
            // printed and do not change the result.
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return returnValue;
    }

    /**
     * Euclidean distance between (x1, y1) and (x2, y2).
     */
    public static float distanceFloat(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * The differences are squared in int arithmetic before the conversion, so a difference of
     * 46341 or more overflows before sqrt is taken.
     */
    public static float distanceInt(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // Rounds half away from zero
    public static int round(float d) {
        // Examples: 2.5 becomes 3.0 and truncates to 3; -2.5 becomes -3.0 and gives -3; -2.4
        // becomes -2.9 and truncates toward zero to -2.
        return (int) (d + (d < 0.0F ? -0.5F : 0.5F));
    }

    /**
     * Serializes with a new default Gson instance; any serialization exception yields null instead
     * of propagating.
     */
    public static String toJsonString(Object o) {
        String json = null;

        try {
            Gson gson = new Gson();
            json = gson.toJson(o);
        } catch (Exception e) {
            return null;
        }
        return json;
    }

    // Depth-first walk calling head on entering and tail on leaving each node
    public static void visitNodes(NodeVisitor visitor, Node root) {
        Node node = root;
        int depth = 0;
        while (node != null) {
            // root gets head and tail at depth 0; every other node gets head at its depth below
            // root.
            visitor.head(node, depth);
            // A node with children gets its tail call only later, when the walk climbs back past
            // it.
            if (node.childNodeSize() > 0) {
                node = node.childNode(0);
                depth = depth + 1;
            } else {
                while (((node.nextSibling() == null) && (depth > 0))) {
                    visitor.tail(node, depth);
                    node = node.parentNode();
                    depth = depth - 1;
                }
                visitor.tail(node, depth);
                // After climbing back to root the walk stops, so it never follows root.nextSibling()
                // outside the subtree. Every visitor.tail call is paired with a visitor.head call.
                if (node == root) {
                    break;
                }
                node = node.nextSibling();
            }
        }
    }

    /**
     * Returns the argument so the check can be used inline; throws NullPointerException without a
     * message on null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }


    /**
     * Locale.ENGLISH keeps the result independent of the device locale; null yields "".
     */
    public static String toLowerCaseSafe(String val) {
        String resString = "";
        if (val != null) {
            resString = val.toLowerCase(Locale.ENGLISH);
        }
        return resString;
    }

    /**
     * Null input yields "", so callers never get null.
     */
    public static String lowerCaseTrimmed(String val) {
        return toLowerCaseSafe(val).trim();
    }

    /**
     * data is read as a luminance plane of width by height bytes, cropped to the full frame and
     * not mirrored. Hints force UTF-8 text, a slower and more thorough search, and the QR format
     * only. Only ZXing's three decode exceptions are caught; any other exception propagates.
     */
    public static Result decodeQrCode(byte[] data, int width, int height) {
        Result rawResult = null;
        try {
            Hashtable hints = new Hashtable();
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            QRCodeReader reader = new QRCodeReader();
            rawResult = reader.decode(bitmap, hints);
        } catch (NotFoundException | ChecksumException | FormatException nfe) {
            // no code found: result stays null
        }
        return rawResult;
    }

    /**
     * Null yields ""; otherwise the value's toString() is trimmed.
     */
    public static String toTrimmedString(Object value) {
        String resString = "";
        if (value != null) {
            resString = value.toString().trim();
        }
        return resString;
    }

    /**
     * An empty array gives 0; the int total can overflow for large counts.
     */
    public static int sum(int[] counters) {
        int sum = 0;
        for (int counter : counters) {
            sum += counter;
        }
        return sum;
    }

    public static void requireNonNull(Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException("Object must not be null");
        }
    }

    public static void requireFalse(boolean expression) {
        if (expression) {
            throw new IllegalArgumentException("Must be false");
        }
    }

    // Number of combinations of k out of n, dividing as it goes to keep values small
    public static int binomial(int n, int k) {
        // minDenom is the smaller of k and n-k, and maxDenom the larger.
        int minDenom = n - k;
        int maxDenom = k;
        if (minDenom > k) {
            minDenom = k;
            maxDenom = n - k;
        }
        int numerator = 1;
        int denominator = 1;
        // Multiplies n down to maxDenom+1 while dividing by 1, 2, … up to minDenom. Each division
        // is exact because the running product of j consecutive integers is divisible by j!.
        // Example binomial(5,2): 5/1=5, then 5*4=20, 20/2=10.
        while (n > maxDenom) {
            numerator *= n;
            if (denominator <= minDenom) {
                numerator /= denominator;
                denominator++;
            }
            n--;
        }
        // Finishes any divisions left over when there were fewer factors than divisors.
        while (denominator <= minDenom) {
            numerator /= denominator;
            denominator++;
        }
        return numerator;
    }

    /**
     * Null yields ""; a failure is logged and also gives "".
     */
    public static String trimSafe(String value) {
        String resString = "";
        if (value == null) {
            return resString;
        }
        try {
            resString = value.trim();
        } catch (Exception e) {
            android.util.Log.e("trimString", e.toString());
        }
        return resString;
    }

    /**
     * Null, blank and unparsable input all give 0. For example, " 42 " gives 42, while "4.2" or a
     * value beyond int range is logged and gives 0.
     */
    public static int parseIntSafe(String value) {
        if (value == null) {
            return 0;
        }
        try {
            String trimmed = value.trim();
            if (trimmed.equals("")) {
                return 0;
            }
            return Integer.parseInt(trimmed);
        } catch (Exception e) {
            Log.e("trimNumber", e.toString());
            return 0;
        }
    }

    // Value of a module width pattern, counted over all patterns that sort before it
    public static int countSequences(int[] moduleBitCount, int maxWidth, boolean fixedLengthCodeFormat) {
        int s;
        int sum = sum(moduleBitCount);
        int count = 0;
        int narrowMask = 0;
        int length = moduleBitCount.length;
        // For each group but the last, it counts the patterns that keep the earlier groups fixed
        // and give group j a smaller width. The last group's width is fixed by the total.
        for (int j = 0; j < length - 1; j++) {
            int bit = 1 << j;
            narrowMask |= bit;
            int block = 1;
            // block runs over each width smaller than group j's actual width.
            while ((block < moduleBitCount[j])) {
                // s is the number of modules left for the groups after j once group j takes block.
                // The number of ways to split them, with every group at least 1, is C(s-1,
                // groups-1).
                s = (sum - block);
                int remainingGroups = length - j - 1;
                int sinks = remainingGroups - 1;
                int remainingCounts = s - 1;
                int moduleRangesOverMax = binomial(remainingCounts, sinks);
                // The subtraction applies only in fixed-length mode, once block has passed 1 and
                // every earlier group had width at least 2. A width-1 group never enters the inner
                // loop, so its bit stays set in narrowMask.
                if (!((!fixedLengthCodeFormat) || !(narrowMask == 0) || !(s - remainingGroups >= remainingGroups))) {
                    // Removes the splits in which every remaining group is at least 2 wide. There
                    // are C(s-r-1, r-1) of them for r remaining groups.
                    moduleRangesOverMax -= binomial((s - remainingGroups - 1), sinks);
                }
                if ((remainingGroups > 1)) {
                    int lessThanMax = 0;
                    // Counts the splits in which one particular remaining group is wider than
                    // maxWidth, for each too-wide size corner, then multiplies by the number of
                    // remaining groups.
                    for (int corner = (s - sinks); (corner > maxWidth); corner--) {
                        lessThanMax = (lessThanMax + binomial((s - corner - 1), (remainingGroups - 2)));
                    }
                    moduleRangesOverMax = (moduleRangesOverMax - (length - 1 - j) * lessThanMax);
                } else if (s > maxWidth) {
                    moduleRangesOverMax--;
                }
                // Example: widths {2,1}, a large maxWidth, not fixed-length. With j=0 and block=1,
                // s=2 and C(1,0)=1, so count is 1: the pattern {1,2} sorts before {2,1}.
                count = (count + moduleRangesOverMax);
                block = block + 1;
                narrowMask &= ~bit;
            }
            // For widths of at least 1, block ends equal to group j's width, so sum becomes the
            // modules left for later groups.
            sum = sum - block;
        }
        return count;
    }

    /**
     * Converts recursively: nested objects become HashMaps and arrays become Lists. Other values,
     * including JSONObject.NULL, are stored as they are.
     */
    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keysItr = object.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Produces the same conversion as toMap, but into a KeyConvertingMap. JSONObject.NULL gives an
     * empty record, and a Java null fails at keys().
     */
    public static KeyConvertingMap jsonToRecord(JSONObject json) throws JSONException {
        KeyConvertingMap processedRecord = new KeyConvertingMap();
        if (json != JSONObject.NULL) {
            processedRecord = new KeyConvertingMap();
            Iterator<String> keysItr = json.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                Object value = json.get(key);

                // Array elements are converted like toList's, but element by element into a plain
                // list.
                if (value instanceof JSONArray) {
                    JSONArray jsonArrayItem = (JSONArray) value;
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < jsonArrayItem.length(); i++) {
                        Object jsonObject = jsonArrayItem.get(i);
                        if (jsonObject instanceof JSONArray) {
                            jsonObject = toList((JSONArray) jsonObject);
                        } else if (jsonObject instanceof JSONObject) {
                            jsonObject = toMap((JSONObject) jsonObject);
                        }
                        list.add(jsonObject);
                    }
                    value = list;
                } else if (value instanceof JSONObject) {
                    value = toMap((JSONObject) value);
                }
                processedRecord.put(key, value);
            }
        }
        return processedRecord;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Reads every row from the first row on, and closes the cursor on success. Each row becomes a
     * record whose values are the columns read with getString. An empty cursor gives an empty
     * list, and a JSONException gives null.
     */
    public static List<KeyConvertingMap> cursorToList(Cursor cur) {
        List<KeyConvertingMap> rows = null;
        try {
            rows = new ArrayList<>();
            cur.moveToFirst();
            JSONObject mapOfColVals;
            while (!cur.isAfterLast()) {
                int noOfColumns = cur.getColumnCount();
                mapOfColVals = new JSONObject();
                for (int ji = 0; ji < noOfColumns; ji++) {
                    String colName = cur.getColumnName(ji);
                    if (colName != null) {
                        try {
                            // JSONObject.put with a null value removes the key, so SQL NULL
                            // columns are left out of the row. With duplicate column names, the
                            // later column wins.
                            mapOfColVals.put(cur.getColumnName(ji), cur.getString(ji));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                rows.add(jsonToRecord(mapOfColVals));
                cur.moveToNext();
            }
            cur.close();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return rows;
    }

    public static void checkMainThread() {
        // Compares the main looper with the calling thread's looper; a thread without a looper
        // also fails.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }

    /**
     * Valid positions run from 0 to size inclusive, one past the last element. For example, index
     * 5 with size 3 throws "index (5) must not be greater than size (3)".
     */
    public static int checkPositionIndex(int index, int size) {
        if ((index >= 0) && (index <= size)) {
            return index;
        }
        String message;
        if (index >= 0) {
            // A negative size with a non-negative index is reported as a bad argument, not as an
            // out-of-range index.
            if (size < 0) {
                throw new IllegalArgumentException("negative size: " + size);
            }
            message = formatTemplate("%s (%s) must not be greater than size (%s)", "index", index, size);
        } else {
            message = formatTemplate("%s (%s) must not be negative", "index", index);
        }
        throw new IndexOutOfBoundsException(message);
    }

    public static void requireTrue(boolean expression) {
        if (expression) {
            return;
        }
        throw new IllegalArgumentException("Must be true");
    }

    // Fills each %s with the next argument; leftover arguments are appended in brackets
    public static String formatTemplate(String template, Object... args) {
        // A null template becomes the text "null", and a null args array is shown as a single
        // placeholder argument.
        template = String.valueOf(template);
        if (args == null) {
            args = new Object[]{"(Object[])null"};
        }
        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        int templateStart = 0;
        int i = 0;
        int placeholderStart;
        while (i < args.length && (placeholderStart = template.indexOf("%s", templateStart)) != -1) {
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i++]);
            templateStart = placeholderStart + 2;
        }
        builder.append(template, templateStart, template.length());
        // Example: formatTemplate("x %s", 1, 2) gives "x 1 [2]". With too few arguments, any
        // remaining "%s" stays in the text.
        if (i < args.length) {
            builder.append(" [");
            builder.append(args[i++]);
            while (i < args.length) {
                builder.append(", ");
                builder.append(args[i++]);
            }
            builder.append(']');
        }
        return builder.toString();
    }

    /**
     * Builds a jsoup connection for the URL without executing it. An empty URL throws
     * IllegalArgumentException from the check, and an unparsable one throws
     * IllegalArgumentException wrapping MalformedURLException.
     */
    public static Connection parseUrl(String url) {
        HttpConnection connection = new HttpConnection();
        requireNotEmptyWithMessage(url, "Must supply a valid URL");
        try {
            String normalizedUrl;
            try {
                // Normalizes when possible; if parsing fails here, the raw string is passed on,
                // and the second parse reports the error.
                normalizedUrl = new URL(url).toExternalForm();
            } catch (Exception e) {
                normalizedUrl = url;
            }
            connection.url(new URL(normalizedUrl));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Malformed URL: " + url, e);
        }
        return connection;
    }

    /**
     * Returns the response only when its status is "S" and its first item is non-null. Any
     * exception, such as an empty item list or a null status, is logged and gives null.
     */
    public static ApiResponse fetchVerified(HashMap<String, Object> reqParams, HashMap<String, String> headers, String uri, Activity activity, Context context) {
        try {
            ScannerApi api = new ScannerApi(activity, context);
            ApiResponse response = api.requestFromServer(uri,reqParams,headers);
            if (response != null) {
                String verifyStatus = response.info.status;
                String statusCode = response.info.statusKey;
                Log.e("verify status >>>", "" + verifyStatus);
                if (verifyStatus.equals("S") && response.dataset.items.get(0) != null) {
                    return response;
                } else {//EXPIRE_TOKEN
                    // On an expired token, it refreshes once and retries once, returning the
                    // retry's response whatever its status. The caller's headers map is changed to
                    // hold the new access token.
                    if (statusCode.equals("EXPIRE_TOKEN")) {
                        Log.e("ERROR : >", "" + statusCode);
                        String tokenStatus = refreshAuthToken(activity, context);
                        if (tokenStatus.equals("S")) {
                            headers.put("accessToken", CommonUtil.getStringPref(context, "accessToken", ""));
                            response = api.requestFromServer(uri,reqParams,headers);
                            return response;
                        } else {
                            return null;
                        }
                    } else {
                        // Any other failure status shows a toast and returns null.
                        Toast.makeText(context, "ERROR", Toast.LENGTH_SHORT).show();
                        return null;
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            Log.e("ERROR : >", "" + e.getMessage());
            return null;
        }


    }

    /**
     * Sends the stored user code, a fixed company code and both stored tokens to the refresh
     * endpoint. On status "S", it saves the new access and refresh tokens from the first item into
     * preferences and returns "S"; otherwise it returns "F".
     */
    public static String refreshAuthToken(Activity activity, Context context) {

        ScannerApi api = new ScannerApi(activity, context);
        String serviceUrl = "https://mobile.example/mobileapi/v1/auth/refresh";
        HashMap<String, Object> reqParams = new HashMap<>();
        reqParams.put("userCd", CommonUtil.getStringPref(context, "userCd", ""));
        reqParams.put("cmpnyCd", "DEMO");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("accessToken", CommonUtil.getStringPref(context, "accessToken", ""));
        headers.put("refreshToken", CommonUtil.getStringPref(context, "refreshToken", ""));

        ApiResponse response = api.requestFromServer(serviceUrl,reqParams,headers);

        if (response != null && "S".equals(response.info.status)) {
            // A missing token field throws here rather than returning "F"; within fetchVerified
            // that exception is caught and gives null.
            CommonUtil.putStringPref(context, "accessToken", response.dataset.items.get(0).get("accessToken").toString());
            CommonUtil.putStringPref(context, "refreshToken", response.dataset.items.get(0).get("refreshToken").toString());
            return "S";
        } else {
            return "F";
        }

    }


}
