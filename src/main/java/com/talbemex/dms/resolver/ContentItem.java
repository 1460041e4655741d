package com.talbemex.dms.resolver;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.payload.Payload;

import org.json.JSONObject;

/**
 * This represents a basic building block of content for a payload. Most payloads will correspond to one or more of these
 * structures
 */

public class ContentItem {

    /**
     * An immutable string to use when there is no association between an object and the resolver (such as a absolutely inactive watermark or
     * when a watermark is not yet associated with any object).
     */
    public static final String INACTIVE_PAYLOAD_URL = "http://www.talbemex.com/m/inactive-watermark";

    /**
     * The type of content represented by this item
     */
    public enum Category {
        Default,
        SmartLabel,
    }

    /**
     * This exact title sets the SmartLabel category, triggers the payload conversion in the JSON
     * constructor and swaps in a localized title in getTitle.
     */
    public static final String SMART_LABEL_TITLE = "SmartLabel";

    public static final String Json_Field_ActionToken = "ActionToken";
    public static final String Json_Field_Content = "Content";
    public static final String Json_Field_Description = "Description";
    public static final String Json_Field_Image = "Image";
    public static final String Json_Field_Subtitle = "Subtitle";
    public static final String Json_Field_Title = "Title";

    public String mActionToken;
    public Category mCategory;
    public String mContent;
    public Payload mPayload;
    public boolean mSynthesizedContent;
    public String mSubTitle;
    public String mThumbnailUrl;
    public String mTitle;


    /**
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
     * @param payload
     *          The payload which returned this content
     */
    public ContentItem(String title, String sub_title, String thumbnail_url, String content, String actionToken, Payload payload) {
        // Items built this way are never marked as synthesized.
        this(title, sub_title, thumbnail_url, content, actionToken, false, payload);
    }

    /**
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
     * @param synthesized
     *          True if this is a placeholder content item and should be treated as raw data
     * @param payload
     *          The payload which returned this content
     */
    public ContentItem(String title, String sub_title, String thumbnail_url, String content, String actionToken, boolean synthesized, Payload payload) {
        mTitle = title;
        mSubTitle = sub_title;
        mThumbnailUrl = thumbnail_url;
        mContent = content;
        mActionToken = actionToken;
        mSynthesizedContent = synthesized;
        mPayload = payload;

        // The category depends on mTitle, so it must be computed after the title is assigned.
        mCategory = determineCategory();
    }

    /**
     * @param jsonData
     *          The JSON blob for a single item
     * @param payload
     *          The payload which returned this content
     */
    public ContentItem(JSONObject jsonData, Payload payload) {
        // Title is the desired display name of this content item
        // Description is an optional fallback for the Title (Title takes precedent)
        String description = jsonData.optString(Json_Field_Description, null);
        // optString without a fallback gives "" for a missing Title. When isFieldEmpty reports it
        // empty, Description is used instead, so mTitle is null if neither field is present.
        String title = jsonData.optString(Json_Field_Title);
        if (StringUtils.isFieldEmpty(title)) {
            title = description;
        }

        // Subtitle is an arbitrary skin that we don't know the intended usage
        String subtitle = jsonData.optString(Json_Field_Subtitle);

        // Image will be a developer choice, most likely a thumbnail representation of the product in question
        String image = jsonData.optString(Json_Field_Image);

        mTitle = title;
        // Content and ActionToken fall back to null, not "". isInactiveContent and report callers
        // must allow for a missing value.
        mContent = jsonData.optString(Json_Field_Content, null);
        mActionToken = jsonData.optString(Json_Field_ActionToken, null);

        // Assign the optional items to ensure they are not null values from optx
        mSubTitle = (StringUtils.isFieldEmpty(subtitle)) ? ("") : (subtitle);
        // Unlike Content, these two fields are stored as "" when empty, so their getters do not
        // return null for JSON-built items.
        mThumbnailUrl = (StringUtils.isFieldEmpty(image)) ? ("") : (image);

        mSynthesizedContent = false;
        mPayload = payload;

        // If this is a valid CPM payload and does not contain obscured data, transform payload to obscured format
        CpmBase cpmParser = new CpmBase(payload.getPayloadString());
        // Only SmartLabel items whose payload is not already obscured get a replacement payload.
        // Every other item keeps the payload passed in, so items from one response can hold
        // different Payload objects.
        if (SMART_LABEL_TITLE.equals(mTitle) && !cpmParser.isObscured())
            mPayload = new Payload(cpmParser.getObscuredCpmPath(true));

        // Runs last because it reads the final mTitle.
        mCategory = determineCategory();
    }

    /**
     * @return True if this is a data blob and should be handled like raw data
     */
    public boolean isSynthesizedContent() {
        return mSynthesizedContent;
    }

    /**
     * @return True if this item represents content that has become inactive, and no useful data exists
     */
    public boolean isInactiveContent() {
        // Only an exact, case-sensitive match with the inactive URL counts. A null content is
        // treated as active.
        return (mContent != null && mContent.compareTo(INACTIVE_PAYLOAD_URL) == 0);
    }

    /**
     * @return The action token associated with this content item
     */
    public String getActionToken() {
        return mActionToken;
    }

    /**
     * The match is exact and case-sensitive on the raw title, so a localized display title never
     * affects the category.
     */
    private Category determineCategory() {
        Category category = Category.Default;
        if (mTitle != null && mTitle.equals(SMART_LABEL_TITLE))
            category = Category.SmartLabel;
        return category;
    }

    /**
     * @return The type of content object this item represents
     */
    public Category getCategory() {
        return mCategory;
    }

    /**
     * @return The URL encoded with this content item
     */
    public String getContent() {
        return mContent;
    }

    /**
     * This retrieves the payload associated with this content. Payloads in this object will always be in an obscured form
     * @return The payload for this content in obscured str form
     */
    public String getPayload() {
        // Returns null, not an empty string, when no payload was given.
        return (mPayload != null) ? (mPayload.getPayloadString()) : null;
    }

    /**
     * @return The subtitle string or an empty string if it was empty
     */
    public String getSubTitle() {
        return mSubTitle;
    }

    /**
     * @return A url for the logo for this item or an empty string if none was provided
     */
    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    /**
     * @return The primary title for this item
     */
    public String getTitle() {
        // mTitle keeps the raw "SmartLabel" value so that category detection still works. Only the
        // returned display string is replaced with the app's localized resource. This needs
        // SdkInitProvider to have an app context.
        String title = mTitle;
        if (mTitle != null && mTitle.equals(SMART_LABEL_TITLE)) {
            title = SdkInitProvider.getAppContext().getResources().getString(R.string.title_smart_label);
        }
        return title;
    }
}
