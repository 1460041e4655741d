package com.talbemex.dms.resolver;

import android.util.Log;

import com.talbemex.dms.imported.resolver.ResolveUtils;
import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.payload.Payload;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This structure represents a single watermark and all associated content with the watermark. Most of the detailed information on a watermark
 * is represented by a payload and zero or more {@link ContentItem ContentItems}.
 */
public class ResolvedContent {
    // TAG is used for log messages only
    public static final String TAG = "ResolvedContent";

    // Constants from JSON blob
    public final static String Product_Data_Section = "ProductDetails";

    // Single list of all actionable content and payload
    public List<ContentItem> mContentItems = new ArrayList<ContentItem>();

    public String mCorrelationKey;

    public Payload mPayload;

    // The member variables for this structure
    public ProductDetail mProductData;
    public String mSourceJson;

    /**
     * Consruct an object corresponding to empty or invalid payload data. This is useful to report error states when a resolver request fails
     *
     * @param payload
     *          The payload for this content
     * @param title
     *          The primary title of this content
     * @param sub_title
     *          The secondary information
     * @param thumbnail_url
     *          A URL for an image associated with this content
     * @param content
     *          The URL that is presented to the user
     * @param actionToken
     *          An token for reporting an interaction with a content item
     */
    public ResolvedContent(Payload payload, String title, String sub_title, String thumbnail_url, String content, String actionToken) {
        mPayload = payload;

        // This single item gets no correlation key, no source JSON and no product data. The caller
        // supplies every display field.
        ContentItem item = new ContentItem(title, sub_title, thumbnail_url, content, actionToken, payload);

        mContentItems.add(item);
    }

    /**
     * Constructor that is used internally to construct mDS placeholder resolution. NOT to be used by outside developers.
     *
     * @param payload
     *          The payload for this content
     * @param title
     *          The primary title of this content
     * @param sub_title
     *          The secondary information
     * @param thumbnail_url
     *          A URL for an image associated with this content
     * @param content
     *          The URL that is presented to the user
     * @param actionToken
     *          An token for reporting an interaction with a content item
     * @param correlationKey
     *          The resolver token representing this resolved transaction
     * @param synthesizeContent
     *          True if this resolve is a placeholder and should be treated as raw data. Treated as a ContentItem internally only
     */
    public ResolvedContent(Payload payload, String title, String sub_title, String thumbnail_url, String content, String actionToken, String correlationKey, boolean synthesizeContent) {
        mPayload = payload;
        mCorrelationKey = correlationKey;

        // The synthesize flag is passed through to the item so it can be treated as raw data.
        ContentItem item = new ContentItem(title, sub_title, thumbnail_url, content, actionToken, synthesizeContent, payload);

        mContentItems.add(item);
    }

    /**
     * Construct an object from a resolver response
     *
     * @param jsonData
     *          A raw JSON object holding a resolved payload from the mDS resolver platform
     */
    public ResolvedContent(String jsonData) throws ResolvedContentException {
        // Parse the raw JSON object - this will populate the various member variables if successful
        parseJson(jsonData);
    }

    /**
     * Construct an object from a resolver response for the given payload
     *
     * @param payload
     *          The payload corresponding to this resolve operation
     * @param jsonData
     *          A raw JSON object holding a resolved payload from the mDS resolver platform
     */
    public ResolvedContent(Payload payload, String jsonData) throws ResolvedContentException {
        // Parse the raw JSON object - this will populate the various member variables if successful
        parseJson(jsonData);
        // This runs after parsing, so it replaces the payload derived from PayloadPath. The
        // content items built during parsing still hold the derived payload, or its obscured form
        // for SmartLabel items.
        mPayload = payload;
    }

    private void parseJson(String jsonData) throws ResolvedContentException {
        // A null string leaves the object with no items, a null payload and no exception.
        if (jsonData == null)
            return;

        JSONObject jsonObj;

        try {
            jsonObj = new JSONObject(jsonData);
        } catch (JSONException e) {
            // Error parsing JSON object, nothing more to do
            e.printStackTrace();
            throw new ResolvedContentException("Error parsing JSON");
        }

        // Pull all the information for this payload and reject it out of hand if these aren't valid
        String url = jsonObj.optString("PayloadPath", null);
        // mPayload is set before the validity check below, so it is built from PayloadPath even
        // when that key is missing.
        mPayload = new Payload(ResolveUtils.reformatFromResolve(url));
        String result = jsonObj.optString("Result", null);
        // The validity check uses this second read of PayloadPath.
        String payloadPath = jsonObj.optString("PayloadPath", null);

        mCorrelationKey = jsonObj.optString("ServiceId", null);
        // The correlation key is never left null after parsing. A missing or empty ServiceId
        // becomes "".
        if (StringUtils.isFieldEmpty(mCorrelationKey)) {
            mCorrelationKey = "";
        }

        // Keep the raw JSON this object was built from
        mSourceJson = jsonData;

        // This should be the list of payoffs for this watermark
        JSONArray actions = jsonObj.optJSONArray("Payoffs");

        // Result, PayloadPath and a non-empty Payoffs array are all required. Missing any of them
        // rejects the whole response.
        if ((result == null) || (actions == null) || (payloadPath == null) || (actions.length() == 0)) {
            throw new ResolvedContentException("No json or payoffs");
        }

        // Loop through all of the potential links in the response
        for (int i = 0; i < actions.length(); i++) {
            JSONObject actionObject;
            try {
                actionObject = (JSONObject) actions.get(i);
            } catch (JSONException e) {
                // Error getting payoff object, nothing more to do.
                e.printStackTrace();
                throw new ResolvedContentException("Error getting payoff");
            }

            // Process JSON and add to list
            ContentItem item = new ContentItem(actionObject, mPayload);
            mContentItems.add(item);
        }

        // Try to pull out any product data
        try {
            // getJSONObject throws when the section is absent or not an object, so ProductDetail
            // is never given null here. mProductData then stays null.
            JSONObject productData = jsonObj.getJSONObject(Product_Data_Section);
            mProductData = new ProductDetail(productData);
        } catch (JSONException e) {
            Log.d(TAG, "No product data found");
        }

    }

    /**
     * @return The list of all content representatives for this payload
     */
    public List<ContentItem> getContentItems() {
        // This is the internal list itself, not a copy.
        return mContentItems;
    }

    /**
     * @param category
     *          The category of content to report on
     * @return The list of all content representatives for the specified category, or null if there are none
     */
    public List<ContentItem> getContentItemsForCategory(ContentItem.Category category) {
        // Returns null, not an empty list, when no item matches. Callers must check for null.
        List<ContentItem> list = null;
        for (ContentItem item : mContentItems) {
            if (item.getCategory() == category) {
                if (list == null) {
                    list = new ArrayList<ContentItem>();
                }
                list.add(item);
            }
        }
        return list;
    }

    /**
     * This object only exists in resolve objects returned from mDS. Sometimes, the resolve service immediately recognizes an ID and returns data,
     * but other times, it needs to involve another asynchronous code flow in order to determine the payload for the ID in question. This is an
     * internal construct and should generally be ignored unless otherwise directed.
     */
    public String getCorrelationKey() {
        return mCorrelationKey;
    }

    /**
     * @return The payload which generated this resolve operation
     */
    public Payload getPayload() {
        return mPayload;
    }

    /**
     * @return Contextual information around products that may be represented by this resolve operation
     */
    public ProductDetail getProductDetail() {
        return mProductData;
    }

    /**
     * The JSON blob that was used to construct this object
     *
     * @return The raw JSON string used to construct this object
     */
    public String getRawJson() {
        return mSourceJson;
    }

    /**
     * @return true if the raw JSON used to construct this object contained product data.
     */
    public boolean isProductDetailAvailable() {
        // Also false for objects built from explicit fields, which never parse product data.
        return mProductData != null;
    }
}
