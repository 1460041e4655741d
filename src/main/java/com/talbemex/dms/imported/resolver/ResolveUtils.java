/*
 * Prepares decoded CPM payload paths for server lookup and can build a local lookup result without
 * any server. isResolvable filters out payload kinds this path does not handle.
 * buildFastPathBasePath obscures a CPM path, hex-encodes the last segment of plain 1D barcodes
 * through reformatForResolve, and wraps the result into the linkcpm request path;
 * reformatFromResolve reverses the hex step. simulateResolver chooses a title, item id and query
 * string by barcode kind and packs them into a successful ResolvedContainer.
 */
package com.talbemex.dms.imported.resolver;

import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.imported.utils.QRCodeResolver;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

public class ResolveUtils {
	public static final String TAG = "ResolveUtils";
	public static final String FP_URL = "/api/v2/linkcpm/";
	/**
	 * Placeholders in order: base path, CPM path, then either the smart label query or an empty
	 * string.
	 */
	public static final String FP_SERVER_FORMAT = "%s%s%s";
	public static final String Smart_Label_Parameter = "?type=SmartLabel";
	/**
	 * The single placeholder takes an already URL-encoded query.
	 */
	public static final String googleSearch = "https://www.google.com/search?q=%s&tbm=shop";

	public static boolean isResolvable(ResolveItem item) {
		return isResolvable(item.getPayload());
	}

	public static boolean isResolvable(Payload payload) {
		CpmBase cpm = new CpmBase(payload.getPayloadString());

		// The last clause excludes only v9 image watermarks of subtype 2; image watermarks with
		// any other version or subtype still count as resolvable.
		return !cpm.isQRCode() && !cpm.isCode39()
				&& !cpm.isCode128() && !cpm.isDataBar() && !cpm.isObscured()
				&& !cpm.isCodeITF()
				&& (!cpm.isImageWatermark() || cpm.getVersion().compareTo(
						"v9") != 0 || cpm.getSubType() != 2);
	}

	/**
	 * Converts the last segment of a 1D barcode CPM path from ASCII to hex
	 * for the resolver. Code 39, Code 128 and DataBar paths are returned
	 * unchanged.
	 */
	public static String reformatForResolve(String cpmPath) {
		String retValue = cpmPath;

		CpmBase base = new CpmBase(cpmPath);

		if (base.is1DBarCode() && !base.isCode39() && !base.isCode128()
				&& !base.isDataBar()) {
			// The split is on literal dots, and every segment except the last is copied back with
			// its dot restored.
			String[] parts = cpmPath.split("[.]");
			StringBuilder builder = new StringBuilder();

			for (int i = 0; i < parts.length; i++) {
				if (i == parts.length - 1) {
					String lastPart = parts[parts.length - 1];
					// Convert upperValue ascii to hex
					StringBuilder hexLastPart = new StringBuilder();
					// Each character becomes two uppercase hex digits of its char code, so a last
					// segment "12" becomes "3132".
					for (int j = 0; j < lastPart.length(); j++) {
						hexLastPart
								.append(String.format("%02X", (int) lastPart.charAt(j)));
					}

					builder.append(hexLastPart.toString());
				} else {
					builder.append(parts[i]);
					builder.append(".");
				}
			}

			Log.d(TAG,
					"Resolving CPM Path: " + builder.toString());
			retValue = builder.toString();
		}

		return retValue;
	}

	/**
	 * Converts the hex-encoded last segment of a 1D barcode CPM path back to
	 * digits. Code 39, Code 128 and DataBar paths are returned unchanged.
	 */
	public static String reformatFromResolve(String cpmPath) {
		String retValue = cpmPath;

		CpmBase base = new CpmBase(cpmPath);

		if (base.is1DBarCode() && !base.isCode39() && !base.isCode128()
				&& !base.isDataBar()) {
			String[] parts = cpmPath.split("[.]");
			StringBuilder builder = new StringBuilder();

			for (int i = 0; i < parts.length; i++) {
				if (i == parts.length - 1) {
					String lastPart = parts[parts.length - 1];
					// Convert hex pairs back to digits
					StringBuilder digitLastPart = new StringBuilder();
					// Reads the last segment two characters at a time, so it expects an
					// even-length string of hex pairs.
					for (int j = 0; j < lastPart.length(); j += 2) {
						String code = lastPart.substring(j, j + 2);
						// Subtracting 0x30 turns ASCII digit codes back into digits, so "3132"
						// gives "12"; a non-digit pair such as "41" gives "17", so only digit
						// segments round-trip exactly.
						digitLastPart.append(Integer
								.toString(Integer.parseInt(code, 16) - 0x30));
					}

					builder.append(digitLastPart.toString());
				} else {
					builder.append(parts[i]);
					builder.append(".");
				}
			}

			Log.d(TAG,
					"Resolving CPM Path: " + builder.toString());
			retValue = builder.toString();
		}

		return retValue;
	}

	/**
	 * Creates a http path for item lookup
	 */
	public static String buildFastPathBasePath(String cpm, boolean smartLabel) {
		// Example: an obscured path whose last segment is "12" yields "/api/v2/linkcpm/" plus the
		// path with that segment as "3132", followed by "?type=SmartLabel" when smartLabel is
		// true.
		CpmBase base = new CpmBase(cpm);

		//verify right edge is obscured and obscure it if needed
		String obscuredCpm = base.isObscured() ? base.getCpmPath() : base.getObscuredCpmPath( true );

		// Convert upperValue ascii to hex
		obscuredCpm = reformatForResolve(obscuredCpm);

		// wrap string into resolve url format
		return String.format(Locale.US, FP_SERVER_FORMAT, FP_URL,
				obscuredCpm, smartLabel ? Smart_Label_Parameter : "");
	}

    /**
     * Generate a fake resolved container for a payload.
     *
     * @param payload Payload to resolve
     * @return Resolved item
     */
    public static ResolvedContainer simulateResolver(Payload payload) {
        // The empty uri means an obscured payload gets a request path with nothing prepended.
        return ResolveUtils.simulateResolver("", new ResolveItem(payload));
    }

	public static ResolvedContainer simulateResolver(String uri, ResolveItem item) {

		CpmBase cpmBase = new CpmBase(item.getPayload().getPayloadString());
		// This raw value stays the query string whenever no branch below replaces it; in that case
		// title and itemid also stay null.
		String queryString = cpmBase.getValue();

		String title = null;
		String itemid = null;

		// Check if this is a fast path item
		if (cpmBase.isObscured()) {
			title = SdkInitProvider.getAppContext().getResources().getString(R.string.title_smart_label);
			// The caller's uri is prepended only in this obscured branch.
			queryString = uri + ResolveUtils.buildFastPathBasePath(cpmBase.getCpmPath(), true);
			itemid = "";
		} else if (cpmBase.isCode39() || cpmBase.isCode128()
				|| cpmBase.isDataBar() || cpmBase.isCodeITF()) {
			title = cpmBase.getValue();
			itemid = cpmBase.getProtocol();
			// If encoding throws, queryString keeps the raw value set above.
			try {
				queryString = String.format(googleSearch,
						URLEncoder.encode(title, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else if (cpmBase.isQRCode()) {
			title = cpmBase.getValue();
			QRCodeResolver qrCode = new QRCodeResolver(title);

			// A web URI keeps the raw value as its query string, and only other QR text is turned
			// into a shopping search.
			if (!qrCode.isWebUri) {
				try {
					queryString = String.format(googleSearch,
							URLEncoder.encode(title, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			itemid = cpmBase.getProtocol();
		} else if (cpmBase.getVersion().compareTo("v9") == 0) {
			// Other v9 subtypes match no case here and keep a null title and item id.
			if (cpmBase.getSubType() == 2) {
				itemid = item.getPayload().getRepresentation(Payload.BasicRepresentation.DataBar);
				String gtin = item.getPayload().getRepresentation(Payload.BasicRepresentation.GTIN_14 );
				title = SdkInitProvider.getAppContext().getResources().getString(R.string.title_expanded_fresh);
				try {
					queryString = String.format(googleSearch,
							URLEncoder.encode(gtin, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// The result carries a new payload built from the CPM path, not the item's original
		// payload object.
		Payload payload = new Payload( cpmBase.getCpmPath());
		ResolvedContent rcontent = new ResolvedContent(payload,
				title, itemid, "", queryString, null, cpmBase.getCpmPath(),
				true);

		// Narrowing epoch milliseconds to int keeps only the low 32 bits.
		int time = (int) new Date().getTime();
		return new ResolvedContainer(payload, rcontent,
				ResolverService.RESULT_RESOLVED, time);
	}

}
