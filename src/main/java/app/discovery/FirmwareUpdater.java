/*
 * Drives a firmware update for an appliance reached through a CloudClient: it downloads and merges
 * firmware descriptions, asks the user to confirm, sends the update command, optionally uploads an
 * image over HTTP, and reports the outcome. downloadSettingFile starts a chain of up to three
 * downloads whose results come back through onResult. The mode field records the stage, and
 * analyzeSettingFile parses each document, appends it to firmwareInfoList and hands the merged
 * list to the ListResultListener on the main thread. An update needs setFirmwareInfo, and
 * setFilePath for image models, before doFirmwareUpdate, which either shows a confirmation or
 * starts directly. updateFirmware then works on a background thread, and it and sendFirmwareImage
 * post their results back through the main-thread handler. Successful updates are timestamped in a
 * static map keyed by box id and read through getLastUpdateTime.
 */
package app.discovery;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.apdu.DeviceStatusResponse;
import app.sytalin.BoxId;
import app.sytalin.FileDownloadTask;
import app.sytalin.HttpApiClient;
import app.sytalin.ListResultListener;
import app.sytalin.TermsDownloadListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

import jp.co.welrirel.hms.smartlink.activity.BaseActivity;

import smartlink.appliance.Appliance;
import smartlink.appliance.ApplianceHelper;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.FirmwareInfo;
import smartlink.appliance.LabeledAppliance;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.StringIds2;
import smartlink.appliance.ViewIds;
import smartlink.appliance.XmlTreeParser;
import smartlink.appliance.XmlTreeParser.XmlNode;

/**
 * Implements TermsDownloadListener so each FileDownloadTask delivers its document to onResult. The
 * instance fields hold the state of the current download chain and the current update, so
 * overlapping runs on one instance share them.
 */
public class FirmwareUpdater implements TermsDownloadListener
{

    /**
     * Hosts dialogs, progress display and string lookups, and is also handed to every
     * FileDownloadTask.
     */
    private BaseActivity   activity;
    /**
     * Receives onFinished after a success message is dismissed, and onError with a page number
     * after an error message is dismissed.
     */
    private DiscoveryListener screen;

    /**
     * Passed to the stage-1 FileDownloadTask; stages 2 and 3 use the two info.xml URLs below
     * instead.
     */
    private static String SETTING_FILE_NAME = "adp_firm_info.xml";
    private static String INFO_FILE_NAME = "info.xml";

    /**
     * Stage 2 fetches settingUrl0130 and stage 3 fetches settingUrl0135; both are built once per
     * instance from HttpApiClient.baseUrl.
     */
    private final String settingUrl0130 = HttpApiClient.baseUrl + "ku/0130/" + INFO_FILE_NAME;
    private final String settingUrl0135 = HttpApiClient.baseUrl + "ku/0135/" + INFO_FILE_NAME;

    public static final String FIRMWARE_PATH = HttpApiClient.baseUrl + "vu/";

    /** Method "updateFirmware" success state. **/
    private int          updateResult;

    /**
     * Set by doFirmwareUpdate from the adapter's server address; sendFirmwareImage builds the
     * upload URL from it.
     */
    public String         hostAddress  = null;

    /**
     * adapter and appliance are set together by doFirmwareUpdate; adapter is the appliance's
     * succeededData.
     */
    private CloudClient         adapter         = null;
    private Appliance appliance       = null;

    /**
     * Bound to the main looper; the worker thread and the timeout timer thread post all UI work
     * through it.
     */
    private Handler          handler         = null;
    private ProgressDialog   progressDialog  = null;

    /**
     * The file at firmwareFilePath is both uploaded and read for its version header;
     * firmwareInfo's model code decides whether an image is sent at all.
     */
    private String         firmwareFilePath  = null;
    private FirmwareInfo firmwareInfo   = null;

    /**
     * Called once at the end of each download chain with the merged list and the last error code.
     */
    private ListResultListener resultListener;

    /**
     * 0 = idle or finished, 1 = first document, 2 = second, 3 = third. downloadSettingFile sets it
     * to 1 and only analyzeSettingFile advances it.
     */
    private int                mode            = 0;
    /**
     * Accumulates entries across stages; null until the first successful parse. Only the
     * constructor sets it back to null.
     */
    private ArrayList<FirmwareInfo> firmwareInfoList;

    /**
     * The Handler is tied to the main looper whatever thread constructs the object; nothing is
     * downloaded or sent until downloadSettingFile or doFirmwareUpdate is called.
     */
    public FirmwareUpdater(BaseActivity context, ListResultListener resultListener,
                           DiscoveryListener screen)
    {
        this.firmwareInfoList = null;
        this.activity = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.resultListener = resultListener;
        this.screen = screen;
    }

    /**
     * Execute firmware update.
     */
    private void showUpdateConfirmDialog()
    {
        // Display confirmation dialog.
        if (Logger.debugEnabled)
        {
            Logger.debug(getClass(), "executeFirmwareUpdate  start.");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(activity).
                inflate(LayoutIds2.firmware_update_dialog, null);
        builder.setView(layout);
        builder.setMessage(StringIds2.firmware_update_confirm_message);

        // Cancelable together with setCanceledOnTouchOutside(false): the back key can close the
        // dialog, but a tap outside it cannot.
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Runs for every way the dialog closes, either button or the back key, so the activity's
        // dismissing flag is always reset.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                activity.setDismissing(false);
            } 
        });

        Button positiveButton = (Button) layout.findViewById(ViewIds.positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Posted so the dismissal, progress display and update start run after the click
                // callback returns.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dialog.dismiss();
                        activity.showProgress(activity.getString(StringIds2.firmware_updating_message));

                        // getModelCode is called on firmwareInfo, so setFirmwareInfo must have
                        // been called first. Model-B codes get only the update command, and every
                        // other model also gets the image upload (sendImage = !isModelB).
                        boolean isModelB = isModelB(firmwareInfo.getModelCode());

                        updateFirmware(adapter, !isModelB);
                    }
                });
            }
        });

        Button negativeButton = (Button) layout.findViewById(ViewIds.negative_button);
        negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only closes the dialog; the dismiss listener resets the flag and no update
                // starts.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The same steps as a confirmed dialog, without the dialog; with showProgress false the
     * progress display is left to the caller.
     */
    private void startUpdate(boolean showProgress)
    {
        if (Logger.debugEnabled)
        {
            Logger.debug(getClass(), "executeFirmwareUpdate  start.");
        }

        if (showProgress)
        {
            activity.showProgress(activity.getString(StringIds2.firmware_updating_message));
        }
        boolean isModelB = isModelB(firmwareInfo.getModelCode());

        updateFirmware(adapter, !isModelB);
    }

    /**
     * Parse firmware info list.
     * @param xmlString firmware info list.
     * @return FirmwareInfo list parsed by XML.
     */
    private ArrayList<FirmwareInfo> parseFirmwareInfoList(String xmlString)
    {
        if(Logger.debugEnabled)
        {
            Logger.debug( getClass(), "getFirmwareInfoList start." );
        }

        // Invalid case.
        if(xmlString == null || xmlString.isEmpty())
        {
            if(Logger.errorEnabled)
            {
                Logger.error( getClass(), "getFirmwareInfoList  xmlString is null or empty.  xmlString:" + xmlString );
            }
            return null;
        }

        // Returns null for empty input, an unparseable document, a missing firmwareList element,
        // any child that is not a firmware tag, or a stage-1 firmware tag that parseVersionList
        // rejects. One bad child rejects the whole list.
        XmlNode topNode = null;
        ArrayList<FirmwareInfo> infoList = null;

        try
        {
            // Checked exceptions from parseXml are caught below while infoList is still null, so
            // the method returns null. The finally block clears the tree on every path, including
            // the early returns.
            topNode = XmlTreeParser.parseXml(xmlString);

            if(topNode != null)
            {
                infoList = new ArrayList<FirmwareInfo>();

                XmlNode node_firmwareInfo = topNode.getChild("firmwareList");

                if(node_firmwareInfo == null)
                {
                    return null;
                }

                // Loop child tags. ( Firmware Tag )
                for(int i = 0, size = node_firmwareInfo.getChildCount(); i < size; i++)
                {
                    XmlNode node_model = node_firmwareInfo.getChildAt(i);

                    String tagName = node_model.getName();
                    if (tagName.equals("firmware"))
                    {
                        String attName = "model";
                        String modelName = node_model.getAttribute(attName);
                        // In stage 1 a firmware tag with three valid children yields three
                        // FirmwareInfo items. In other stages a tag yields one LabeledAppliance,
                        // and a null from parseFirmwareEntry is added as a null element rather
                        // than rejecting the list.
                        if(mode == 1)
                        {
                            List<FirmwareInfo> result = parseVersionList(node_model,modelName);
                            if(result == null)
                            {
                                return null;
                            }
                            infoList.addAll(result);
                        }
                        else
                        {
                            FirmwareInfo info = parseFirmwareEntry(node_model,modelName);
                            infoList.add(info);
                        }
                    }
                    else
                    {
                        // Invalid case.
                        if(Logger.warnEnabled)
                        {
                            Logger.warn( getClass(), "getFirmwareInfoList  Firmware tag don't exist." );
                        }
                        return null;
                    }
                } // Firmware tag loop
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if(topNode != null)
            {
                topNode.clear();
            }
        }

        return infoList;
    }

    /**
     * Static, so it is shared by every instance and lasts as long as the class. Keys are
     * BoxId.getValue() values, values are UTC Calendars, and only saveUpdateTime writes it.
     */
    private static HashMap lastUpdateTimes = new HashMap();
    /**
     * Returns null when nothing has been recorded, when the id or its value is null, or when no
     * entry exists for that value.
     */
    public static Calendar getLastUpdateTime(BoxId boxId)
    {
        if(lastUpdateTimes.size() == 0)
        {
            return null;
        }

        if(boxId == null || boxId.getValue() == null)
        {
            return null;
        }

        return (Calendar)lastUpdateTimes.get(boxId.getValue());
    }

    private String getCompletionMessage()
    {
        // Every branch below replaces this initial text. The air-cleaner check runs first, so an
        // air cleaner carrying a model-B code still gets the air-cleaner messages.
        String message = activity.getString(StringIds2.firmware_update_complete_model_b);
        if("AIR_CLEANER".equals(appliance.applianceType))
        {
            // Reads the appliance's current property. Labels "03" and "07" both map to the
            // status_03 text, "05" maps to status_05, and anything else maps to the default text.
            DeviceStatusResponse resp = DeviceStatusResponse.fromString(appliance.readProperty());
            String status = resp.getLabel();
            if("03".equals(status))
            {
                message = activity.getString(StringIds2.air_cleaner_update_complete_status_03);
            }
            else if("05".equals(status))
            {
                message = activity.getString(StringIds2.air_cleaner_update_complete_status_05);
            }
            else if("07".equals(status))
            {
                message = activity.getString(StringIds2.air_cleaner_update_complete_status_03);
            }
            else
            {
                message = activity.getString(StringIds2.air_cleaner_update_complete_default);
            }
        }
        else if(isModelB(appliance.modelCode))
        {
            message = activity.getString(StringIds2.firmware_update_complete_model_b);
        }
        else
        {
            if(isModelCa(appliance.modelCode))
            {
                message = activity.getString(StringIds2.firmware_update_complete_model_ca);
            }
            else
            {
                message = activity.getString(StringIds2.firmware_update_complete);
            }
        }

        return message;
    }

    public static boolean isModelCa( String modelCode )
    {
        // A null modelCode gives false, because equals is called on the literal.
        if( "HW-A01".equals( modelCode ) ||
                "HW-CA1".equals( modelCode ) )
        {
            return true;
        }
        return false;
    }

    public static boolean isModelB( String modelCode )
    {
        // Four codes; a null code gives false. The result decides whether an image is uploaded and
        // whether a missing firmware file blocks the update.
        if( "HW-B01".equals( modelCode ) ||
                "HW-B01_GL".equals( modelCode ) ||
                "HW-Z01".equals( modelCode ) ||
                "HW-A04".equals( modelCode ))
        {
            return true;
        }
        return false;
    }

    /**
     * Every child must be non-null, must have a version that parses with no unset part, and must
     * have non-empty model, version and uri. The first failure returns null for the whole tag, so
     * with two children where the second lacks uri, the valid first one is discarded too. eoj and
     * modelyear may be null.
     */
    private List<FirmwareInfo> parseVersionList(XmlNode node, String modelName) {

        List<FirmwareInfo> resultList = new ArrayList<FirmwareInfo>();

        for(int i = 0, size = node.getChildCount(); i < size; i++)
        {
            XmlNode node_element = node.getChildAt(i);
            if(node_element == null)
            {
                if(Logger.warnEnabled)
                {
                    Logger.warn( getClass(), "getFirmwareInfoList  element tag is null." );
                }
                return null;
            }

            FirmwareInfo firmwareInfo = null;

            // Acquisition Version.
            String version = node_element.getAttribute("version");

            // Version numbering error check.
            if(ApplianceHelper.hasUnsetPart(ApplianceHelper.parseVersion(version)))
            {
                if(Logger.warnEnabled)
                {
                    Logger.warn( getClass(), "getFirmwareInfoList  checkVersionError.  version:" + version );
                }
                return null;
            }

            // Acquisition URI.
            String uri = node_element.getAttribute("uri");

            // Check attribute.
            if(anyEmpty(modelName, version, uri))
            {
                if(Logger.warnEnabled)
                {
                    Logger.warn( getClass(), "getFirmwareInfoList  Any attribute is null." );
                }
                return null;
            }

            String eoj = node_element.getAttribute("eoj");

            String modelyear = node_element.getAttribute("modelyear");

            firmwareInfo = new FirmwareInfo(modelName, version, uri, eoj, modelyear);

            resultList.add(firmwareInfo);
        }
        return resultList;
    }

    /**
     * Each child's romid is used directly as an index into six-slot arrays, so only 0 to 5 fit. A
     * larger romid throws ArrayIndexOutOfBoundsException and a non-numeric one throws
     * NumberFormatException, and parseFirmwareInfoList catches neither. A duplicate romid
     * overwrites the earlier child, and slots with no child keep a null version and 0 minutes.
     */
    private FirmwareInfo parseFirmwareEntry( XmlNode node_model, String modelName) {

        FirmwareInfo info = null;
        // Make array for expansion.
        // Array data. ("index" is romid number.)
        //
        //    index                 0    1    2    3    4    5
        String[] versionArray = { null,null,null,null,null,null };
        int[] updateMin = new int[6];

        // Loop version. ( Version Tag )
        for(int j = 0, sizeJ = node_model.getChildCount(); j < sizeJ; j++)
        {
            XmlNode node_romid = node_model.getChildAt(j);

            // Acquisition romid.
            int romid = Integer.parseInt(node_romid.getAttribute("romid"));

            // Acquisition Version.
            String version = node_romid.getAttribute("version");
            String updateMinute = node_romid.getAttribute("update_minute");

            // Version format error check.
            if(ApplianceHelper.hasUnsetPart(ApplianceHelper.parseVersion(version)))
            {
                if(Logger.warnEnabled)
                {
                    Logger.warn( getClass(), "getFirmwareInfoList  checkVersionError.  version:" + version );
                }
                return null;
            }

            // Insert to array.
            versionArray[romid] = version;
            // Example: children romid 0 with update_minute "5" and romid 3 with no update_minute
            // give minutes {5,0,0,0,0,0}, with versions only in slots 0 and 3.
            if(updateMinute != null)
            {
                updateMin[romid] = Integer.parseInt(updateMinute);
            }
            else
            {
                updateMin[romid] = 0;
            }
        }

        // Returned as a FirmwareInfo; a version that fails the check returns null instead and
        // drops all earlier children of this tag.
        info = new LabeledAppliance(modelName, versionArray, updateMin);
        return info;
    }

    /**
     * Runs on updateFirmware's worker thread and blocks for the whole upload and the wait for the
     * response. Every outcome is reported by posting to the main-thread handler.
     */
    private void sendFirmwareImage() {
        if(Logger.debugEnabled)
        {
            Logger.debug( getClass(), "sendHttpBody  strat." );
        }

        BufferedInputStream biStream = null;
        OutputStream oStream = null;

        Timer timeoutTimer = null;
        try
        {
            // Acquire update firmware file.
            File imgFile = null;
            imgFile = new File(firmwareFilePath);
            FileInputStream fis = new FileInputStream(imgFile);
            // Acquiring send data byte.
            int contentLength = fis.available();
            biStream = new BufferedInputStream(fis);

            if(Logger.debugEnabled)
            {
                Logger.debug( getClass(), "External file read!" );
            }

            // Plain HTTP POST to the adapter's LAN host on the LanSettings port, path /image/1.
            String url = "http://" + hostAddress + ":" + LanSettings.adaptorHttpPort() + "/image/1";
            URL httpUrl = new URL(url);

            final HttpURLConnection connection = (HttpURLConnection) httpUrl.openConnection();

            // HTTP communication method :POST
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Fixed-length streaming lets HttpURLConnection send the body as it is written instead
            // of buffering it all first.
            connection.setFixedLengthStreamingMode(contentLength);

            // Connection timeout setting : 30 seconds
            connection.setConnectTimeout(30000);
            // Communication timeout setting :130 seconds
            connection.setReadTimeout(130000);

            connection.setDoOutput(true);
            connection.setUseCaches(false);

            //  HTTP Request execution: header and body send.
            connection.connect();

            oStream = new BufferedOutputStream(connection.getOutputStream());
            oStream.flush();

            // Create byte array and output.
            byte[] byteArr = new byte[30720];
            int readLen = 0;

            while((readLen = biStream.read(byteArr)) != -1)
            {
                oStream.write(byteArr, 0, readLen);
                oStream.flush();

                Thread.sleep(1000);
                if(Logger.debugEnabled)
                {
                    Logger.warn( getClass(), "now sending...." );
                }
            }

            // Closed here once the body is complete; the finally block closes them again and only
            // logs an IOException.
            biStream.close();
            oStream.close();

            /*
             * Get HTTP response code of the timing of the time out.
             */
            TimerTask taskTimeout = new TimerTask()
            {
                @Override
                public void run()
                {
                    if(Logger.warnEnabled)
                    {
                        Logger.warn( getClass(), "sendHttpBody  getResponseCode timeout!!!" );
                    }
                    handler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showError( activity.getString(StringIds2.firmware_update_error_message) );
                        }
                    } );

                    connection.disconnect();
                }
            };

            // Started only after the body is fully written, so the 130 seconds cover just the wait
            // for a response.
            timeoutTimer = new Timer();
            timeoutTimer.schedule(taskTimeout, 130000L);

            // Acquisition HTTP response code.
            final int ret = connection.getResponseCode();
            if(Logger.debugEnabled)
            {
                Logger.debug( getClass(), "sendHttpBody  getResponseCode:" + ret );
            }

            // Only HTTP 200 records an update time, and it is stored on this worker thread before
            // the UI is told.
            if( ret == HttpURLConnection.HTTP_OK )
            {
                Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
                saveUpdateTime(cal);
            }

            if(Logger.debugEnabled)
            {
                Logger.debug( getClass(), "sendHttpBody  timeoutTimer is cancel!" );
            }
            // Cancelled on the normal path; by then the task may already have run.
            timeoutTimer.cancel();

            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // On 200 the progress is dismissed and the completion message shown. Its
                    // dismissal stores the file's version in appliance.tag and calls
                    // screen.onFinished. Any other code goes to showError, which returns the
                    // screen with page 0.
                    if( ret == HttpURLConnection.HTTP_OK )
                    {
                        activity.dismissProgress();
                        String message = getCompletionMessage();
                        activity.showMessage(message, new BaseActivity.MessageCallback() {
                            @Override
                            public void onDismissed(int arg0) {
                                String cachedVersion = getUpdateFirmwareVersion();
                                appliance.tag = cachedVersion;
                                screen.onFinished();
                            }
                        });


                    }
                    else
                    {
                        if(Logger.errorEnabled)
                        {
                            Logger.error( getClass(), String.format( "Error update firmware to send image! ret:%d", ret ) );
                        }

                        showError( activity.getString(StringIds2.firmware_update_error_message) );
                    }
                }
            } );

            connection.disconnect();
        }
        catch (Exception e)
        {
            final String errorMessage = e.getMessage();

            e.printStackTrace();

            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    if(Logger.errorEnabled)
                    {
                        Logger.error( getClass(), String.format( "Error update firmware to send image! Exception:%s", errorMessage ) );
                    }

                    showError( activity.getString(StringIds2.firmware_update_error_message) );
                }
            } );

            if( timeoutTimer != null )
            {
                if(Logger.debugEnabled)
                {
                    Logger.debug( getClass(), "sendHttpBody catch exception  timeoutTimer is cancel!" );
                }
                timeoutTimer.cancel();
            }
        }
        finally
        {
            try
            {
                if (biStream != null)
                    biStream.close();

                if (oStream != null)
                    oStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return;
    }

    /**
     * Keyed by the value of appliance.token. A null token records nothing, so getLastUpdateTime
     * finds no entry for that appliance.
     */
    private void saveUpdateTime(Calendar cal) {
        BoxId id = appliance.token;
        if(id != null)
        {
            lastUpdateTimes.put(id.getValue(), cal);
        }
    }

    /**
     * Firmware update.
     */
    private void updateFirmware( final CloudClient cloudClient, final boolean sendImage )
    {
        // The worker thread writes the updateResult field, and the runnable posted on failure
        // reads that field when it later runs on the main thread.
        if(Logger.debugEnabled)
        {
            Logger.debug( getClass(), "updateFirmware  adp:" + cloudClient );
        }

        new Thread()
        {
            @Override
            public void run()
            {
                /*
                 * Perform firmware updates.
                 */
                updateResult = cloudClient.updateFirmware();

                // Without an image to send, any non-zero result is a failure.
                boolean commandFailed = !sendImage && updateResult != 0;

                // Example: a result of 2 with sendImage true goes on to upload, while 2 with
                // sendImage false fails. A result of -3 leads to showErrorDialog with page 1;
                // every other failure goes to showError with page 0.
                if( updateResult < 0 || commandFailed )
                {
                    if(Logger.errorEnabled)
                    {
                        Logger.error( getClass(), String.format( "Error update firmware to send command! retOfdoUpdateFirmware:%d", updateResult ) );
                    }

                    handler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if( updateResult == -3 )
                            {
                                showErrorDialog( activity.getString(StringIds2.firmware_update_error_message), 1 );
                            }
                            else
                            {
                                showError( activity.getString(StringIds2.firmware_update_error_message) );
                            }
                        }
                    } );

                    if( progressDialog != null )
                    {
                        progressDialog.dismiss();
                    }

                    return;
                }
                else
                {
                    // The command-only path records the time as soon as the command succeeds; the
                    // image path leaves that to sendFirmwareImage on HTTP 200.
                    if( !sendImage )
                    {
                        Calendar cal = Calendar.getInstance( TimeZone.getTimeZone( "UTC" ) );
                        saveUpdateTime(cal);
                    }

                    try
                    {
                        // A one-second pause before the upload or the success message; an
                        // interruption is only logged and the flow continues.
                        Thread.sleep( 1000 );
                    }
                    catch (InterruptedException e1)
                    {
                        e1.printStackTrace();
                    }

                    if( sendImage )
                    {
                        // The upload runs on this same worker thread, which stays busy until the
                        // response arrives, the timeout fires or an exception occurs.
                        sendFirmwareImage();
                    }
                    else
                    {
                        handler.post( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                String message = getCompletionMessage();
                                activity.showMessage(message, new BaseActivity.MessageCallback() {

                                    @Override
                                    public void onDismissed(int arg0) {
                                        // appliance.tag gets the version read from the firmware
                                        // file header; with no readable file it becomes null.
                                        String cachedVersion = getUpdateFirmwareVersion();
                                        appliance.tag = cachedVersion;
                                        screen.onFinished();
                                    }
                                });
                            }
                        } );
                    }

                    if( progressDialog != null )
                    {
                        progressDialog.dismiss();
                    }
                }
            }
        }.start();
    }

    /**
     * Xml parse process .
     * @param xmlString
     *            xml String that has been downloaded
     * @param errorCode
     *            Error code that has been downloaded
     */
    private void analyzeSettingFile(String xmlString, String errorCode)
    {
        if (Logger.debugEnabled)
        {
            Logger.debug(getClass(),
                    "analyzeSettingFile  xmlString:" + xmlString + ", errorCode:" + errorCode);
        }

        ArrayList<FirmwareInfo> l = null;

        // Only "000" triggers parsing. Any other code leaves l null and is passed through
        // unchanged, and because equals is called on errorCode it must not be null.
        if (errorCode.equals("000"))
        {
            l = parseFirmwareInfoList( xmlString );
            if(l == null)
            {
                errorCode = ErrorCodes.PARSE_ERROR;
            }
        }

        // Each stage's parsed entries are appended, so the listener sees the union of every stage
        // that parsed.
        if( l != null )
        {
            if(firmwareInfoList == null)
            {
                firmwareInfoList = l;
            }
            else
            {
                firmwareInfoList.addAll(l);
            }
        }

        // Stage 1 success moves to mode 2 and fetches 0130. A stage-2 list or skippable error
        // moves to mode 3 and fetches 0135. A stage-3 result falls to the else branch, which
        // resets mode to 0 and reports. A stage-1 failure or a non-skippable stage-2 failure
        // reports at once and leaves mode unchanged.
        if((mode == 1) ||
           (mode == 2))
        {
            if (l != null ||
                (mode == 2 && errorCode.equals(String.valueOf(ErrorCodes.SKIPPABLE_ERROR)))) {
                // A new task is needed per stage because an AsyncTask instance can execute only
                // once; passing this routes its result back to onResult.
                FileDownloadTask task = new FileDownloadTask("", this, activity,0);
                if(mode == 1)
                {
                    mode = 2;
                    task.setUriString(settingUrl0130);
                }
                else
                {
                    mode = 3;
                    task.setUriString(settingUrl0135);
                }

                try {
                    task.execute(new String[0]);
                    // Returning here means the listener is called only once, when the chain stops.
                    return;
                } catch (IllegalStateException e) {
                    // Report the result collected so far.
                }
            }
        }
        else
        {
            mode = 0;
        }


        // Example: stage 1 parses 4 entries, stage 2 returns the skippable error and stage 3
        // parses 2, so the listener gets 6 entries with code "000". The list can be null when
        // nothing parsed.
        final String errorCodeCopy = errorCode;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                resultListener.accept(firmwareInfoList,errorCodeCopy);
            }
        });

        return;
    }

    /**
     * Read check with respect to the file.
     * @param filePath file path.
     * @return true:OK, false:NG.
     */
    private boolean canReadFile( String filePath )
    {
        // Null or empty paths are rejected without touching the file system.
        if( filePath == null || filePath.isEmpty() )
        {
            return false;
        }

        File file = new File(filePath);

        if (!file.canRead())
        {
            if( Logger.infoEnabled )
            {
                Logger.info( getClass(), "Cannot read " + file.getPath() + " file." );
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true at the first null or empty value, and false when called with no values.
     */
    private boolean anyEmpty(String... values)
    {
        for (String value : values)
        {
            if (value == null || value.isEmpty())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Download of the settings file.
     */
    public void downloadSettingFile()
    {
        if(Logger.debugEnabled)
        {
            Logger.debug( getClass(), "downloadSettingFile start." );
        }

        /*
         * Display the progress dialog.
         */
        String address = activity.getResources().getString(StringIds2.setting_file_downloading_message);
        activity.showProgress(address);

        AsyncTask task = new FileDownloadTask( SETTING_FILE_NAME, this, activity ,0);

        // Set before execute so the delivered result is handled as stage 1 and parsed through
        // parseVersionList.
        mode = 1;
        try
        {
            task.execute(new String[0]);
        }
        catch ( IllegalStateException e )
        {
            final String errorMessage = activity.getString( StringIds2.firmware_file_error_message );
            e.printStackTrace();
            if(Logger.warnEnabled)
            {
                Logger.warn( getClass(), errorMessage );
            }

            // An AsyncTask that cannot execute throws IllegalStateException; the error goes to
            // showError, which ends with screen.onError(0).
            handler.post( new Runnable()
            {
                @Override
                public void run() {
                    showError(errorMessage);
                }
            } );
        }
    }

    /**
     * After the first successful read, later calls return this value even if setFilePath has since
     * changed the path.
     */
    private String cachedVersion;
    public String getUpdateFirmwareVersion()
    {
        if(cachedVersion != null)
        {
            return cachedVersion;
        }

        if(hasFirmwareFile())
        {
            String version = null;

            // Read version information.
            BufferedInputStream reader = null;
            try
            {
                // Reads the first 264 bytes of the file. Offsets 260 and 261 give the first two
                // numbers, and 262 to 263 give a 16-bit big-endian build: bytes 2, 5, 0x01, 0x2C
                // give (1 << 8) + 44 = 300, so "2.5.300".
                reader = new BufferedInputStream( new FileInputStream( firmwareFilePath ), 264 );

                byte[] buffer = new byte[264];
                reader.read( buffer, 0, 264 );

                int major = buffer[260] & 0xff;
                int manor = buffer[261] & 0xff;

                int build = 0;

                // Version number acquisition.
                build = buffer[262] & 0xff;
                build = (build << 8) + (buffer[263] & 0xff);

                version = String.valueOf( major ) + "." + String.valueOf( manor ) + "." + String.valueOf( build );
                cachedVersion = version;
                if(Logger.debugEnabled)
                {
                    Logger.debug( getClass(), "getUpdateFirmwareVersion  version:" + version );
                }
            }
            catch (Resources.NotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if ( reader != null )
                {
                    try
                    {
                        reader.close();
                    }
                    catch ( IOException e )
                    {
                        e.printStackTrace();
                    }
                }
            }

            // On an IOException the version stays null and is not cached, so the next call reads
            // the file again.
            return version;
        }

        return null;
    }

    public boolean hasFirmwareFile()
    {
        boolean result = false;

        // True only for a non-empty path that File.canRead accepts.
        if(canReadFile(firmwareFilePath))
        {
            result = true;
        }

        return result;
    }

    /**
     * Must be called before doFirmwareUpdate, startUpdate or the confirmation dialog, which all
     * read the model code from this object.
     */
    public void setFirmwareInfo(FirmwareInfo info)
    {
        this.firmwareInfo = info;
    }

    public void setFilePath(String path)
    {
        // The image uploaded by sendFirmwareImage and the source of the version returned by
        // getUpdateFirmwareVersion.
        this.firmwareFilePath = path;
    }

    /**
     * Displays an error message.
     * @param message error message.
     */
    protected void showError( String message )
    {
        // Page 0 is the back-page number handed to screen.onError once the message is dismissed.
        showErrorDialog(message, 0);
    }

    protected void showErrorDialog( String message, final int backPageNo )
    {
        // Dismisses the activity's progress first so the error message is not shown underneath it.
        this.activity.dismissProgress();
        this.activity.showMessage(message, new BaseActivity.MessageCallback() {
            @Override
            public void onDismissed(int arg0) {
                dismissFinally(backPageNo);
            }
        });
    }

    private void dismissFinally(final int backPageNo)
    {
        handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                if( progressDialog != null )
                {
                    progressDialog.dismiss();
                }
            }
        } );
        // Called directly on the thread that delivers the message callback, not through the
        // handler like the dismissal above.
        screen.onError(backPageNo);
    }

    @Override
    public void onResult(String xmlString, String errorCode)
    {
        // Every download result, including failed ones, goes through analyzeSettingFile so the
        // chain can advance or report.
        analyzeSettingFile(xmlString,errorCode);
    }

    public void doFirmwareUpdate(Appliance apl, final boolean directUpdate, final boolean showProgress)
    {
        if(Logger.debugEnabled)
        {
            Logger.debug( getClass(), "doFirmwareUpdate  apl:" + apl );
        }
        // Stores the appliance and its succeededData for the later steps, so succeededData and its
        // serverAddress must be non-null.
        this.appliance = apl;
        CloudClient adp = apl.succeededData;
        this.adapter = adp;
        hostAddress = adapter.serverAddress.getHostAddress();

        // Firmware file cannot be read.
        if( !hasFirmwareFile() &&
            !isModelB(firmwareInfo.getModelCode()) )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    // Nothing is shown when screen is null; in either case the return below leaves
                    // no update started.
                    if(screen != null) {
                        if (Logger.errorEnabled) {
                            Logger.error(getClass(), "Cannot read to download firmware file.");
                        }
                        // Display's error message.
                        final String message = activity.getResources().getString(StringIds2.firmware_file_error_message);
                        showError(message);
                    }
                }
            } );
            return;
        }
        // Posted so the dialog or progress is created on the main thread whatever thread the
        // caller is on.
        handler.post( new Runnable()
        {
            @Override
            public void run()
            {
                if(directUpdate) {
                    startUpdate(showProgress);
                } else {
                    showUpdateConfirmDialog();
                }
            }
        } );
    }

    /**
     * A Parcelable holder for one firmware entry's attributes. writeToParcel and the private
     * constructor must keep the same field order: model, version, uri, eoj, modelYear,
     * updateMinute.
     */
    public static class UpdateParams implements Parcelable {
        private String model = "";
        private String version = "";
        private String uri = "";
        private String eoj = "";
        private String modelYear = "";
        private int    updateMinute = 0;

        /**
         * Android looks up this CREATOR field by name to rebuild instances, singly or as arrays,
         * from a Parcel.
         */
        public static final Parcelable.Creator<UpdateParams> CREATOR = new Parcelable.Creator<UpdateParams>() {

            public UpdateParams createFromParcel(Parcel parcel) {
                return new UpdateParams(parcel);
            }

            public UpdateParams[] newArray(int size) {
                return new UpdateParams[size];
            }
        };

        private UpdateParams(Parcel parcel)
        {
            // Reads happen in the order writeToParcel writes; changing one order without the other
            // would shift every later field.
            this.model = parcel.readString();
            this.version = parcel.readString();
            this.uri = parcel.readString();
            this.eoj = parcel.readString();
            this.modelYear = parcel.readString();
            this.updateMinute = parcel.readInt();
        }

        public UpdateParams(String model, String version, String uri, String eoj, String modelYear, int updateMinute)
        {
            this.model = model;
            this.version = version;
            this.uri = uri;
            this.eoj = eoj;
            this.modelYear = modelYear;
            this.updateMinute = updateMinute;
        }

        public String getVersion() {
            return this.version;
        }

        public String getModelYear() {
            return this.modelYear;
        }

        public String getEoj() {
            return this.eoj;
        }

        public int getUpdateMinute() {
            return this.updateMinute;
        }

        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        public void writeToParcel( Parcel parcel, int paramInt )
        {
            parcel.writeString(this.model);
            parcel.writeString(this.version);
            parcel.writeString(this.uri);
            parcel.writeString(this.eoj);
            parcel.writeString(this.modelYear);
            parcel.writeInt(this.updateMinute);
        }
    }
}
