/*
 * Handles each batch of codes the video capture reader decodes, looking only at the first result.
 * onRead drops payloads that are pending, already seen, or that arrive while a result is pending,
 * then may divert blocked codes to a rotating action. Image and audio dot codes are looked up in
 * the local tables and then the online dot service, and online results flagged offline are cached
 * locally. A found record then resolves at once, has its link prefixed, or asks to download
 * offline content through OfflineDownloadCallback. Other codes store a captured frame and go to
 * the activity's resolver.
 */
package app.scan;

import android.util.Log;
import android.widget.Toast;

import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ImageFrame;
import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.CaptureFormat;
import com.talbemex.dms.readers.image.VideoCaptureReader;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.eldazo.recipe.R;
import app.scan.util.CommonUtil;
import app.scan.util.FileUtil;
import app.scan.util.NoActionSet;
import app.scan.util.ScanDbSchema;
import app.scanner.ScannerApi;
import app.scanner.response.ApiResponse;
import app.scanner.response.KeyConvertingMap;
import app.util.CommonUtils;
import common.text.util.helper.StrBuilder;

public class ScanReader extends VideoCaptureReader {

    public final ScanBaseActivity activity;

    public ScanReader(ScanBaseActivity activity, int readerType, ReaderOptions readerOptions, CaptureFormat captureFormat) throws ReaderException {
        super(readerType, readerOptions, captureFormat);
        this.activity = activity;
    }

    /**
     * Every check and lookup below uses readResults.get(0) only, so the list must hold at least
     * one result; later entries are ignored.
     */
    @Override
    public void onRead(List<ReadResult> readResults) {
        // A payload equal to any entry of pendingIds is ignored; the loop stops at the first
        // match.
        if (activity.pendingIds.length > 0) {
            boolean foundit = false;
            for (int i=0; !foundit && (i<activity.pendingIds.length); i++)
                if (readResults.get(0).getDecodedPayload().getPayloadString().equals(activity.pendingIds[i]))
                    foundit = true;
            if (foundit)
                return;
        }

        // Once resultPending is true, every later read is dropped here; nothing in this class
        // clears it, so the activity must reset it before another code can be handled.
        if (activity.resultPending) return;

        // lastReadResult is stored only while it is null, so later reads are compared with that
        // first stored payload: repeating it returns, while a different payload goes on without
        // replacing it.
        if (activity.lastReadResult == null)
            activity.lastReadResult= readResults.get(0);
        else if (readResults.get(0).getDecodedPayload().getPayloadString().
                equals(activity.lastReadResult.getDecodedPayload().getPayloadString()))
            return;

        // Set before any lookup so that reads arriving during the work below are turned away by
        // the check above.
        activity.resultPending = true;

        // SKIP means the normal handling further down; only a blocked code can change it.
        ScanDbSchema.ResultAction action = ScanDbSchema.ResultAction.SKIP;
        // Check if this code is in the block list
        // getting blocked list
        Set<String> blockedDots = CommonUtil.getStringSetPref(activity.hostContext, "blockDotList");
        // Block-list matching ignores case, so a stored entry abc blocks the payload ABC.
        if (blockedDots != null){
            boolean found = false;
            String [] temp = blockedDots.toArray(new String[blockedDots.size()]);
            for (int i =0; !found && (i< temp.length); i++)
                if (readResults.get(0).getDecodedPayload().getPayloadString().equalsIgnoreCase(temp[i]))
                    found = true;

            if (found) { // block
                // blockActionHistory holds the actions not yet used in the current round; each
                // blocked read takes one out, and when it is missing or empty a fresh NoActionSet
                // starts a new round.
                Set<String> remainingActions = CommonUtil.getStringSetPref(activity.hostContext, "blockActionHistory");
                String blockAction;
                if ((remainingActions == null) || (remainingActions.size() == 0)) {
                    remainingActions = new NoActionSet();
                    Collections.shuffle(Arrays.asList(remainingActions));
                }
                String[] arr = remainingActions.toArray(new String[remainingActions.size()]);
                // The index is the set size times a random number in [0, 1), truncated: with three
                // actions and 0.7 it is (int) 2.1, so arr[2]; a single action is taken directly.
                if (remainingActions.size() == 1)
                    blockAction = arr[0];
                else
                    blockAction = arr[(int) (remainingActions.size() * Math.random())];

                // Removing and saving the picked action means no action repeats until every one in
                // the round has been used.
                remainingActions.remove(blockAction);
                CommonUtil.putStringSetPref(activity.hostContext, "blockActionHistory", remainingActions);

                // Unrecognised action strings fall back to SKIP, which lets the read continue as
                // if it were not blocked.
                switch(blockAction) {
                    case "warn" :
                        action = ScanDbSchema.ResultAction.WARN;
                        break;
                    case "noaction" :
                        action = ScanDbSchema.ResultAction.NOACTION;
                        break;
                    case "unknown" :
                        action = ScanDbSchema.ResultAction.UNKNOWN;
                        break;
                    default :
                        action = ScanDbSchema.ResultAction.SKIP;
                }
            }
        }

        switch (action) {

            // Each blocked outcome returns before any lookup, leaving resultPending set; WARN only
            // shows the message and leaves the camera state as it is.
            case WARN:
                CommonUtil.showMessage(activity.hostContext, activity.getString(R.string.error),
                        activity.getString(R.string.block_warn_msg));
                return;
            case NOACTION:
                activity.setCameraActive(false);
                return;
            // UNKNOWN turns the camera off as NOACTION does and also reports the scan as stopped.
            case UNKNOWN:
                activity.setCameraActive(false);
                activity.onScanStopped();
                return;
            default:
        }

        // Only these two symbology names take the dot lookup path; any other code goes to the
        // frame capture branch at the end.
        if (readResults.get(0).getSymbology().getName().equals("Image Talbemex") ||
                readResults.get(0).getSymbology().getName().equals("Audio Talbemex") ) {

            activity.setCameraActive(true);
            String dotId = readResults.get(0).getDecodedPayload().getPayloadString();

            ScannerApi common = new ScannerApi(activity.hostActivity, activity.hostContext);
            KeyConvertingMap dotInfo=null;
            try {
                Map parameters = new HashMap();
                parameters.put("dotId", dotId);
                // A null list means no local row for this dotId. Otherwise the first row's dotSeq
                // keys the metadata and offline file queries, whose results are attached under
                // metadataLang and offlineFileInfo, the same keys later read from an online
                // record.
                List<KeyConvertingMap> recs = common.query("DOT_INFO", parameters);
                if (recs != null) {
                    parameters = new HashMap();
                    parameters.put("dotSeq", String.valueOf(recs.get(0).getInt("dotSeq")));
                    List<KeyConvertingMap> metadataLang = common.query("DOT_METADATA", parameters);
                    recs.get(0).putRaw("metadataLang", metadataLang);

                    List<KeyConvertingMap> offlineFileInfo = common.query("DOT_OFFLINE_INFO", parameters);
                    recs.get(0).putRaw("offlineFileInfo", offlineFileInfo);

                    dotInfo = recs.get(0);
                }
            } catch (Exception ex) {
                // Any failure in the local lookup is only logged; dotInfo stays null and the
                // online lookup below gets its chance.
                Log.e("ScannerApiBO", ex.toString());
            }

            // The service is asked only when the local tables gave nothing and the activity is
            // online.
            if (dotInfo == null && CommonUtil.isActivityOnline(activity.hostActivity)) {

				String dotInfoUrlPath = "http://dot-service.example/api//dot/info";

                HashMap<String, Object> parameters = new HashMap<String, Object>();
                // 반드시 추가 되어야 하는 값들 추가
                parameters.put("dotId", dotId);
                parameters.put("cmpnyCd", "RECIPE");
                parameters.put("onlyAppContentYn", "Y");

                // A null response is treated as a failed connection and leaves dotInfo null.
                ApiResponse response = common.requestAll(dotInfoUrlPath, parameters);

				// 연결 실패
				if (response == null) {
                    dotInfo = null; 
				} else {
					// 무사히 통신 되었을떄
					ApiResponse.Info info = response.info;
					String retCode = info.status;
					int totalCount = info.getCount();

					// Only status S with exactly one item counts as a match; any other status, or
					// a count of zero or several, clears dotInfo.
					if (retCode.equals("S") && totalCount == 1) {
						dotInfo = common.toRecord(response.dataset.items.get(0));

						// Records flagged offlineYn Y are copied into the local tables so later
						// scans can find them without the service.
						if (CommonUtils.toTrimmedString(dotInfo.get("offlineYn")).equals("Y")) {


							//db에 insert
							boolean success;
							try {
								HashMap parameters1 = new HashMap();
								parameters1.put("dotId", CommonUtils.trimSafe((String) dotInfo.get("dotId")));

								HashMap<String, String> dotValues = common.toStringMap(dotInfo);

								// Each table is written as an upsert: query by key, insert when
								// nothing comes back, otherwise update the matching row.
								List <KeyConvertingMap> dotRecords = common.query("DOT_INFO", parameters1);
								if (dotRecords == null) { // insert
									success = common.insert("DOT_INFO", dotValues);
								} else {
									success = common.update("DOT_INFO", dotValues, parameters1);
								}

								// DOT_METADATA 테이블에 insert
								List<HashMap> metadataList = (List) dotInfo.get("metadataLang");
								// Metadata rows are keyed by dotSeq plus langCd; the loop stops at
								// the first failed write, leaving success false.
								if (metadataList != null && metadataList.size() > 0) {
									for (int l = 0; l < metadataList.size(); l++) {
										HashMap metadataHashMap = (HashMap) metadataList.get(l);

										HashMap params = new HashMap();
										params.put("dotSeq", String.valueOf(metadataHashMap.get("dotSeq")));
										params.put("langCd", (String) metadataHashMap.get("langCd"));

										HashMap<String, String> valueList = common.toStringMap(metadataHashMap);

										List<KeyConvertingMap> dotRecords1 = common.query("DOT_METADATA", params);
										if (dotRecords1 == null) { // insert
											success = common.insert("DOT_METADATA", valueList);
										} else {
											success = common.update("DOT_METADATA", valueList, params);
										}
										if (!success) break;
									}
								}

								// DOT_OFFLINE_INFO 테이블 insert
								List<HashMap> offlineFileInfoList = (List) dotInfo.get("offlineFileInfo");
								// Offline file rows are keyed by dotSeq plus dotOfflineSeq, and
								// the loop stops on the first failed write in the same way.
								if (offlineFileInfoList != null && offlineFileInfoList.size() > 0) {
									for (int l = 0; l < offlineFileInfoList.size(); l++) {
										HashMap offlineFileInfoHashMap = (HashMap) offlineFileInfoList.get(l);
										HashMap params = new HashMap();
										params.put("dotSeq", String.valueOf(offlineFileInfoHashMap.get("dotSeq")));
										params.put("dotOfflineSeq", String.valueOf(offlineFileInfoHashMap.get("dotOfflineSeq")));

										HashMap<String, String> valueList = common.toStringMap(offlineFileInfoHashMap);

										List<KeyConvertingMap> dotRecords1 = common.query("DOT_OFFLINE_INFO", params);
										if (dotRecords1 == null) { // insert
											success = common.insert("DOT_OFFLINE_INFO", valueList);
										} else {
											success = common.update("DOT_OFFLINE_INFO", valueList, params);
										}
										if (!success) break;
									}
								}

							} catch (Exception e) {
								success = false;
								Log.e("ScannerApiBO", e.toString());
							}

							// success holds the result of the last write attempted, or false after
							// an exception; on failure the camera is closed and the read is
							// dropped.
							if (!success) {
								activity.setCameraActive(false);
								activity.onCameraClosed();
								return;
							}
						}
					} else {
						dotInfo = null;
					}
				}
			}

			if (dotInfo != null) { // Dot is registered. Dot info will be available
                // di is the same map as dotInfo, so the serviceTarget rewrite below is what
                // onDotResolved receives.
                final ReadResult finalRead = readResults.get(0);
                final KeyConvertingMap di = dotInfo;

				List<HashMap> offlineFileInfoList = (List) dotInfo.get("offlineFileInfo");
				// The download path needs offlineYn Y and a first offline file entry whose
				// downloadFileYn is Y; anything else resolves by link.
				if (CommonUtils.toTrimmedString(dotInfo.get("offlineYn")).equals("Y") && offlineFileInfoList != null && !offlineFileInfoList.isEmpty() && offlineFileInfoList.get(0).get("downloadFileYn").equals("Y")) {
					Log.e("ScanMBaseActivity", ">>>>>>>>>>>>>>>>>>>DOWNLOAD FILE PATH: " + CommonUtils.toTrimmedString(dotInfo.get("serviceTarget")));
					String filePath ="";
					// A local copy under /data is used while it still exists
					boolean needsDownload = true;
					// A serviceTarget under /data names a local file. Its query part is cut at the
					// last question mark, so /data/c/a.mp4?v=2 becomes /data/c/a.mp4, and the
					// download is skipped only if that file exists.
					if (CommonUtils.toTrimmedString(dotInfo.get("serviceTarget")).startsWith("/data")) {
						String tmpFilePath = CommonUtils.toTrimmedString(dotInfo.get("serviceTarget"));

						if (tmpFilePath.lastIndexOf("?") > -1) filePath = tmpFilePath.substring(0, tmpFilePath.lastIndexOf("?"));
						else filePath = tmpFilePath;

						Log.e("ScanMBaseActivity", ">>>>>>>>>>>>>>>>>>>DOWNLOAD FILE PATH: " + filePath + "[" + CommonUtil.getStringPref(activity.hostContext, "offlineDataChangeLastUpdateDate", "0000-00"));
						needsDownload = !(new File(filePath).exists());
					}

					if (!needsDownload) {
						activity.onDotResolved(finalRead, di);
					} else {
                        // Downloading needs the network; while offline, the camera goes inactive
                        // and an error is shown.
                        if (!CommonUtil.isActivityOnline(activity.hostActivity)) {
                            activity.setCameraActive(false);
                            CommonUtil.showMessage(activity.hostContext, activity.getString(R.string.networkErrTitle),
                                    activity.getString(R.string.networkErrMsg));
                            return;
                        }
						String dotImageUrlPath = "http://dot-service.example/api//dot/downloadOfflineFile?dotId="+dotId+"&cmpnyCd=RECIPE&onlyAppContentYn=Y";
                        // Each dot gets its own folder named by dotSeq under the app files
                        // directory, emptied and recreated so old content does not mix with the
                        // new download.
                        String contentDir = activity.getFilesDir() + "/contents/" + dotInfo.getInt("dotSeq");
                        FileUtil.deleteRecursively(contentDir);
                        FileUtil.makeDirectory(contentDir);
                        String fileConnectUri = "";
                        String fileName = "";

                        List<HashMap> offlineFileInfoList1 = (List) dotInfo.get("offlineFileInfo");
                        // When there are several offline entries, only the last entry's fileName
                        // and fileConnectUri survive the loop.
                        for (int l = 0; l < offlineFileInfoList1.size(); l++) {
                            HashMap offlineFileInfoHashMap1 = (HashMap) offlineFileInfoList1.get(l);
                            fileName = (String) offlineFileInfoHashMap1.get("fileName");
                            fileConnectUri = (String) offlineFileInfoHashMap1.get("fileConnectUri");
                        }

                        ScannerApi scanApi =new ScannerApi(activity.hostActivity, activity.hostContext);

                        // The callback's onSuccess checks that fileName stays inside contentDir
                        // before the download starts; its onFailure resolves the dot with the
                        // record already known.
                        CommonUtil.showConfirmDialog(activity.hostContext, activity.getString(R.string.alarm), activity.getString(R.string.check_content_update_msg),
                                new OfflineDownloadCallback(activity, contentDir, fileName, finalRead, di, fileConnectUri, scanApi, dotImageUrlPath)
                        );
                    }
				} else {
					if (CommonUtils.toTrimmedString(dotInfo.get("serviceTarget")).toLowerCase().startsWith("http") ) {
						activity.onDotResolved(finalRead, di);
					} else {
                        dotInfo.putRaw("serviceTarget", StrBuilder.builder("http://").append(CommonUtils.toTrimmedString(dotInfo.get("serviceTarget"))).toString());
						activity.onDotResolved(finalRead, di);
					}
				}

            } else { // This Image Code is not in DotInfo
				// An unknown dot while online closes the camera; while offline the missing
				// connection may be the cause, so a network error is shown instead.
				if (CommonUtil.isActivityOnline(activity.hostActivity)) {
					activity.setCameraActive(false);
					activity.onCameraClosed();
				} else {
					activity.setCameraActive(false);
                    CommonUtil.showMessage(activity.hostContext, activity.getString(R.string.networkErrTitle),
                            activity.getString(R.string.networkErrMsg));
                }
            }

        } else {
            // If picture frame capture is not requested ignore the read operation
            if (!activity.frameCaptureOn)
                return;

            if (CommonUtil.isActivityOnline(activity.hostActivity)) {
                // The frame is stored under the payload string, and only when the reader supplied
                // one.
                ImageFrame imgFrm = readResults.get(0).getImageFrame();
                if (imgFrm != null)
                    activity.frameStorage.storeFrame(readResults.get(0).getDecodedPayload().getPayloadString() , imgFrm);
            }

            // The payload goes to the activity's resolver only while online; offline, only an
            // error is shown and the camera state is left alone.
            if (CommonUtil.isActivityOnline(activity.hostActivity)) {
                activity.setCameraActive(true);
                activity.resolver.resolve(readResults.get(0).getDecodedPayload());

            } else {
                CommonUtil.showMessage(activity.hostContext, activity.getString(R.string.networkErrTitle),
                        activity.getString(R.string.networkErrMsg));
            }
        }
    }

    @Override
    public void onError(BaseReader.ReaderError error) {
        // mContext comes from the reader base class; the toast shows the library's description of
        // the error code.
        Toast.makeText(mContext, StrBuilder.builder("Reader Error: ").append(Manager.getDescriptionForErrorCode(error)).
                toString(), Toast.LENGTH_LONG).show();
    }
}
