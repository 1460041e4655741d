package com.talbemex.dms.readers;

import android.graphics.Point;
import android.hardware.Camera;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.Version;
import com.talbemex.dms.imported.camerasettings.CameraOptimizer;
import com.talbemex.dms.imported.camerasettings.KBDownload;
import com.talbemex.dms.imported.camerasettings.KBScheduler;
import com.talbemex.dms.imported.utils.ManagerOptions;
import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.resolver.Resolver;

/**
 * The general manager for the DMS package.
 * Register singleton instances and provide information needed by all readers.
 */
public class Manager
{
    /** our singleton instance */
    public static Manager mInstance = null;

    public ManagerOptions mOptions = new ManagerOptions();
    public KBScheduler mKBScheduler = null;
    public boolean mMetricsReported = false;
    public CameraOptimizer mOptimizer= new CameraOptimizer();

    /**
     * Singleton Constructor
     */
    public Manager() {
        // construct the singleton metrics
        Metrics.getInstance(SdkInitProvider.getAppContext());
    }

    /**
     * The instance is created on first call. Construction also creates the Metrics singleton from
     * the app context.
     */
    public static Manager getInstance() {
        if(mInstance == null) {
            mInstance = new Manager();
        }
        return mInstance;
    }

    /**
     * Start the KB download if the KB is not local and an existing one has not been successfully downloaded,
     * then load the KB.
     */
    private void startKBdownload(){

        // the KB is not local
        if (!mOptions.isCameraKbLocal())
        {
            // The scheduler is created and started once per Manager. Later calls reuse it.
            if (mKBScheduler == null)
            {
                mKBScheduler = new KBScheduler();
                mKBScheduler.start();
            }

            KBDownload kb = KBDownload.getInstance();

            // The scheduler is reset only when the last download failed and none is pending, so a
            // download in progress is not restarted.
            if (!kb.isLastDownloadSuccessful() && !kb.isPendingDownload())
            {
                // restart the scheduler
                if (mKBScheduler != null)
                    mKBScheduler.reset();
            }
        }
        // The KB is loaded on every call, local or not, from whatever JSON the options hold at
        // that moment.
        mOptimizer.loadKb(mOptions.getCameraKbJson());
    }

    //-----------------------------------------------
    // Public interface
    //-----------------------------------------------

    public void checkInWithMotherShip(){
        // Metrics are reported once per Manager. The flag is set only when a Metrics instance
        // exists, so a null instance lets a later call try again.
        if(!mMetricsReported){

            Metrics metrics = Metrics.getInstance(SdkInitProvider.getAppContext());
            if(metrics != null) {
                metrics.reportOneTimeAppMetrics();
                mMetricsReported = true;
            }
        }
    }

    /**
     * Get the name of the current KB rule.
     *
     * @return The name of the KB rule
     */
    public String getCameraSettingsKBCurrentRuleName(){
        // The KB is loaded lazily, so the rule name can be read before any recommendation call.
        if(!mOptimizer.isCameraKbLoaded()) {
            mOptimizer.loadKb(mOptions.getCameraKbJson());
        }
        return mOptimizer.getCameraKB().getKBRuleName();
    }

    /**
     * Get the version of the KB.
     *
     * @return The version of the KB
     */
    public String getCameraSettingsKBVersion(){
        if(!mOptimizer.isCameraKbLoaded()) {
            mOptimizer.loadKb(mOptions.getCameraKbJson());
        }
        return mOptimizer.getCameraKB().getKBVersion();
    }

    /**
     * Get the recommended parameters for camera2 API.
     * The KB download is started if needed.
     *
     * @param currentRuleNumber Not used.
     * @param currentParameters The current camera parameters
     *
     * @return The recommended parameter values based on the KB.
     */
    public String getRecommendedCamera2Parameters(int currentRuleNumber, String currentParameters){
        // Every recommendation call first runs the KB download check and load. The
        // currentRuleNumber is ignored.
        startKBdownload();
        return mOptimizer.getBestCamera2Parameters(currentParameters);
    }
    /**
     * Get the recommended parameters for the current camera based on the KB.
     * The KB download is started if needed.
     *
     * @param currentRuleNumber Not used.
     * @param currentParameters The current camera parameters
     *
     * @return The recommended parameter values based on the KB.
     */
    public Camera.Parameters getRecommendedCameraParameters(int currentRuleNumber, Camera.Parameters currentParameters){
        startKBdownload();
        return mOptimizer.getBestCameraParameters(currentParameters);
    }

    /**
     * Get the recommended resolution, if any, from the KB.
     *
     * @param barcodeTypes Not used.
     * @return The recommended resolution
     */
    public Point getRecommendedResolution(int barcodeTypes){
        // barcodeTypes is ignored. The result comes only from the loaded KB.
        startKBdownload();
        return mOptimizer.getRecommendedResolution();
    }

    /**
     * Get the version of the SDK.
     *
     * @return A string indicating the SDK version.
     */
    public String getSdkVersion(){
        return Version.VERSION_STRING;
    }

    /**
     * Set the options for the manager.
     *
     * @param options The manager options
     */
    public void setManagerOptions(ReaderOptions options)
    {
        // The options are parsed first, because the metric and scheduler settings below read the
        // parsed values. Disabling check-in turns metric reporting off.
        mOptions.parseOptions(options);

        Metrics.getInstance(SdkInitProvider.getAppContext()).enableMetricReporting(!mOptions.isDisableCheckIn());
        Scheduler.getInstance().setLogSchedulerData(mOptions.isLogSchedulerDataEnabled());
    }

    /**
     * Retrieve the error description of passed in error code.
     * @param errorCode The errorCode whose description is needed
     * @return the error description of errorCode
     */
    public static String getDescriptionForErrorCode(BaseReader.ReaderError errorCode)
    {
        String result = null;
        // The deprecated image recognition errors and Error_Network have no case and return null.
        switch (errorCode)
        {
            case None:
                result = SdkInitProvider.getAppContext().getString(R.string.error_success);
                break;
            case Error_No_Valid_Symbology:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_no_valid_symbology);
                break;
            case Error_Invalid_Symbology:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_invalid_symbology);
                break;
            case Error_Unsupported_Audio_Format:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_audio_unsupported_audio_config);
                break;
            case Error_Unsupported_Bitmap_Format:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_unsupported_bitmap_format);
                break;
            case Error_Wrong_Format_Specified:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_wrong_bitmap_format);
                break;
            case Error_Unsupported_Read_Type:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_unsupported_read_type);
                break;
            case Error_Allocation_Failed:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_alloc_failed);
                break;
            case Error_Missing_Module:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_missing_module);
                break;
            case Error_Invalid_Image_Region:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_invalid_image_region);
                break;
            case Error_Not_Initialized:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_not_initialized);
                break;
            case Error_Internal:
                // This is the last case, so falling out of the switch is harmless.
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_internal);
        }

        return result;
    }

    /**
     * Retrieve the error description of passed in error code.
     * @param errorCode The errorCode whose description is needed
     * @return the error description of errorCode
     */
    public static String getDescriptionForErrorCode(Resolver.ResolveError errorCode)
    {
        String result = null;
        switch (errorCode)
        {
            case None:
                result = SdkInitProvider.getAppContext().getString(R.string.error_success);
                break;
            case Error_Not_Started:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_not_started);
                break;
            case Error_Default_Credentials:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_default_credentials);
                break;
            case Error_Invalid_Credentials:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_bad_credentials);
                break;
            case Error_Network:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_network);
                break;
            case Error_Invalid_Response:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_invalid_response);
                break;
            case Error_Service_Not_Available:
                result = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_service_not_available);
                break;

        }

        return result;
    }
}
