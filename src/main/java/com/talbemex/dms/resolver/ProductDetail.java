package com.talbemex.dms.resolver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents additional product information that may be returned as part of a resolve operation.
 */
public class ProductDetail {

    public String mBrand;
    public String mBrandOwner;
    /**
     * Stays false unless IsCertified is present and readable as a boolean.
     */
    public boolean mIsCertified = false;
    public String mDescription;
    public String mProductName;
    public String mSubBrand;
    /**
     * Created up front, so getQuantityList never returns null, even when Quantities is absent.
     */
    public List<ProductQuantity> mQuantityList = new ArrayList<ProductQuantity>();
    public String mColor;
    public String mFlavor;
    public String mScent;
    public String mSize;
    public String mImageUrl;

    /**
     * Quantity object for products.
     */
    public class ProductQuantity {

        public String mValue;
        public String mUnit;

        public ProductQuantity(String value, String unit) {
            mValue = value;
            mUnit = unit;
        }

        /**
         * getString throws when Value or Unit is missing. The parser catches this and drops that
         * entry only.
         */
        public ProductQuantity(JSONObject json) throws JSONException {
            mValue = json.getString("Value");
            mUnit = json.getString("Unit");
        }
    }


    /**
     * Initializes a ProductDetail object using the data in a JSON object
     *
     * @throws ResolvedContentException
     *           Thrown if the JSON object is null
     * @param jsonData
     *          The JSON data to initialize the object with
     */
    public ProductDetail(JSONObject jsonData) throws ResolvedContentException {
        // Only a null object is rejected. An empty object gives all-null fields, false
        // certification and an empty quantity list.
        if (jsonData == null)
            throw new ResolvedContentException("Error parsing product data");

        try {
            // A missing key or a value that cannot be read as a boolean throws, and certification
            // falls back to false.
            mIsCertified = jsonData.getBoolean("IsCertified");
        } catch (JSONException e) {
            mIsCertified = false;
        }

        // Each field is read independently. A missing one becomes null without affecting the
        // others.
        mBrand = getFieldString(jsonData, "Brand");
        mBrandOwner = getFieldString(jsonData, "BrandOwner");
        mProductName = getFieldString(jsonData, "ProductName");
        mSubBrand = getFieldString(jsonData, "SubBrand");
        mDescription = getFieldString(jsonData, "Description");
        mColor = getFieldString(jsonData, "Color");
        mFlavor = getFieldString(jsonData, "Flavor");
        mScent = getFieldString(jsonData, "Scent");
        mSize = getFieldString(jsonData, "Size");
        mImageUrl = getFieldString(jsonData, "ImageUrl");

        // A missing or non-array Quantities leaves the list empty.
        try {
            JSONArray quantities = jsonData.getJSONArray("Quantities");
            for (int i = 0; i < quantities.length(); i++) {
                ProductQuantity quantity = null;
                // Bad entries are skipped one by one, so valid quantities keep their original
                // order.
                try {
                    quantity = new ProductQuantity(quantities.getJSONObject(i));
                } catch (JSONException e) {
                }
                if (quantity != null)
                    mQuantityList.add(quantity);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Returns null instead of throwing when the field is absent.
     */
    private String getFieldString(JSONObject jsonData, String field) {
        String value = null;
        try {
            value = jsonData.getString(field);
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * @return Brand associated with the product or null if not specified.
     */
    public String getBrand() {
        return mBrand;
    }

    /**
     * @return Name of the company that owns the brand or null if not specified.
     */
    public String getBrandOwner() {
        return mBrandOwner;
    }

    /**
     * @return Color of product or null if not specified.
     */
    public String getColor() {
        return mColor;
    }

    /**
     * Certified details are provided by the owner of the product or someone in their organization who has authority to provide details for the
     * product and currently has those details on file. The data may not be verified against other documents or sources.
     *
     * @return True if the data returned was provided by the owner or someone in their organization who has authority to provide details for the product
     */
    public boolean isCertified() {
        return mIsCertified;
    }

    /**
     * @return Description associated with the product or null if not available.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @return Flavor or null if not specific.
     */
    public String getFlavor() {
        return mFlavor;
    }

    /**
     * @return URL for a thumbnail image representing the product or null if not specified.
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * @return Product name or null if not specified.
     */
    public String getProductName() {
        return mProductName;
    }

    /**
     * @return List of sales quantities for the product or an empty list if not specified.
     */
    public List<ProductQuantity> getQuantityList() {
        // This is the internal list itself, so callers' changes affect this object.
        return mQuantityList;
    }

    /**
     * @return Scent or null if not specific.
     */
    public String getScent() {
        return mScent;
    }

    /**
     * @return Size or null if not specific.
     */
    public String getSize() {
        return mSize;
    }

    /**
     * @return Sub-Brand associated with the product or null if not specified.
     */
    public String getSubBrand() {
        return mSubBrand;
    }
}
