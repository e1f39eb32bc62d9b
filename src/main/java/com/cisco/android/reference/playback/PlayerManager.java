/*
 * Starts media playback, first working out through one shared DRM agent whether the stream is
 * protected and, if so, acquiring a license before it launches PlayMediaNexPlayerActivity with the
 * asset URL. The Channel overload builds an Offer and hands it to the Offer overload. That
 * overload does the agent work on an AsyncTask and shows a progress dialog until onPostExecute
 * either starts the activity or shows a failure toast. The agent lives in the static _agent field:
 * initializeAgent creates it on first use, and uninitialize releases it and clears the field. The
 * HDMI and listener helpers call that same agent, so it has to exist before they run.
 */
package com.cisco.android.reference.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.cisco.android.megacable.R;
import com.cisco.android.reference.data.ImageDownloader;
import com.cisco.android.reference.helper.CenteredProgressDialog;
import com.cisco.android.reference.helper.Reporter;
import com.cisco.android.reference.model.Channel;
import com.cisco.android.reference.model.Offer;
import com.obmelia.drmagent.v2.AbstractDRMCallbackListener;
import com.obmelia.drmagent.v2.AcquireLicenseRequest;
import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMCallbackListener;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLogLevel;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.HDMIControl;
import com.obmelia.drmagent.v2.PKIType;

import java.net.URI;

/**
 * Play selected asset. 
 * First it checks if asset is encrypted.
 * If it is then it uses DRM Agent SDK to acquire license.
 * If the license is successfully acquired then it starts playback activity.
 * 
 */
public class PlayerManager {

    /**
     * Shared by every call of this class, including the background task; it is null until
     * initializeAgent creates it, and again after a successful uninitialize.
     */
    private static DRMAgent _agent=null;//!! global variable to class
    private static DRMContent _content=null;
    
    public final static int RESULT_DRM_ERROR = 2;
    public enum LicenseAcquisitionResult {
      NONE, SUCCESS, CANCELLED, ERROR, PROCESSING
    }
    
    /**
     * Starts playback activity.
     * 
     * @param context - Context - to be used for starting activity.
     * @param customAssetUrl - String - url of asset to be played.
     */
    public static void playContent(final Context context, String customAssetUrl){
        ImageDownloader.clearCache();
        Intent myIntent = new Intent(context, PlayMediaNexPlayerActivity.class);
        // The player activity reads the URL from the CUSTOM_URL extra; this overload skips the DRM
        // check and starts playback at once.
        myIntent.putExtra("CUSTOM_URL", customAssetUrl);
        context.startActivity(myIntent);
    }

    public static void playContent(final Context context, Channel channel) {
        ImageDownloader.clearCache();
        
        Offer offer=new Offer();
    	offer.setAssetUrl(channel.geturlHls());
    	// Entitled only when the entitlement ID is non-empty and is not the literal text "null" in
    	// any letter case; for example "" and "NULL" both give false, and "abc" gives true.
    	offer.setIsEntitled(channel.getEntitlementID() != null && channel.getEntitlementID().length()>0 && !channel.getEntitlementID().equalsIgnoreCase("null"));
    	offer.setProductId(channel.getProductID());
    	offer.setComponentId(channel.getcuuidHls());
    	offer.setEntitlementId(channel.getEntitlementID());
    	// for channel
    	offer.setIsChannelPlay(true);
		// Because isChannelPlay is set, the background task below skips the watch report for
		// channels.
		playContent(context, offer);
	}
	/**
     * Starts playback activity.
     * First it checks is asset encrypted.
     * If it is then it uses DRM Agent SDK to acquire license.
     * If license is successfully acquired then it starts playback activity.
     * 
     * @param context - Context - to be used for starting activity.
     * @param offer - Offer - asset to be played.
     */
    public static void playContent(final Context context, final Offer offer) {
        // The dialog is shown on the calling thread, and AsyncTask.execute expects the UI thread,
        // so call this from the UI thread; onPostExecute dismisses the dialog whatever the
        // outcome.
        final CenteredProgressDialog progress = CenteredProgressDialog.show(context);
        AsyncTask<Offer, Void, Boolean> t = new AsyncTask<Offer, Void, Boolean>() {

			@Override
            protected Boolean doInBackground(Offer... arg0) {
				// VOD offers are reported as watched before any DRM work; channel offers built
				// above are not reported.
				if (!offer.isChannelPlay()){
					// add for report watch video of vod
    				Reporter.getDefaultInterface().ReportWatch(offer);
				}
                // On first use the agent is created here on the worker thread, so the PKI install
                // and agent setup stay off the UI thread.
                if (_agent == null){
                	initializeAgent(context);
                }
                DRMContent content;
                try {
                    Log.d("#141#","before getDRMContent");
                    // The stream is always looked up as HLS under the PLAYREADY scheme, whatever
                    // the offer holds.
                    content = _agent.getDRMContent(URI.create(offer.getAssetUrl()), DRMContentFormat.HTTP_LIVE_STREAMING, DRMScheme.PLAYREADY);
                    Log.d("#141#","after getDRMContent");
                } catch (Exception e) {
                    return true;
                }                
                boolean successfulOperation = true;
                //If content is not encrypted
                if(content.getDRMScheme() == DRMScheme.CLEARTEXT) {
                    return successfulOperation;
                }
                //If content has encryption
                //License request object
                AcquireLicenseRequest acquireLicenseRequest = new AcquireLicenseRequest(content);
                String customData = offer.getCustomData();
                // The offer's custom data travels with the license request as is.
                acquireLicenseRequest.setCustomData(customData);
                try {
                    // The boolean that acquireLicense returns becomes the task result, and any
                    // exception becomes false, which leads to the failure toast.
                    successfulOperation = PlayerManager._agent.acquireLicense(acquireLicenseRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                    successfulOperation = false;
                }
                return successfulOperation;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // True covers both cleartext content and an acquired license; both start the same
                // activity with the asset URL.
                if (result) {
                    Intent myIntent = new Intent(context, PlayMediaNexPlayerActivity.class);
                    myIntent.putExtra("CUSTOM_URL", offer.getAssetUrl());
                    context.startActivity(myIntent);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.license_acquisition_failed), Toast.LENGTH_LONG).show();
                }
                // An exception from dismiss is only printed, so it cannot undo the activity start
                // or toast above.
                try{
                    progress.dismiss();	
                }catch(Exception e){
                    e.printStackTrace();
                }
                
            }
        };
        t.execute(offer);
    }

    /**
     * This overload never creates the agent; it returns null when the agent does not exist yet or
     * when the lookup throws, so callers must handle null.
     */
    public static DRMContent getDRMContent(URI uri) {
        DRMContent c = null;
        if (_agent == null) {
            return c;
        }
        try {
        	c = _agent.getDRMContent(uri,
        			DRMContentFormat.HTTP_LIVE_STREAMING, DRMScheme.PLAYREADY);
        } catch (Exception e) {
        }return c;
    }
    
    /**
     * Unlike the one-argument form, this creates the agent if needed and lets the caller pick the
     * format and scheme; any failure is printed and gives null.
     */
    public static DRMContent getDRMContent(Context context, URI uri, DRMContentFormat format,
            DRMScheme scheme) {
        if (_agent == null) {
            initializeAgent(context);
        }

        DRMContent c = null;
        try {
            c = _agent.getDRMContent(uri, format, scheme);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }
    
    /**
     * Returns the static _content field as it stands; no method of this class assigns it.
     */
    public static DRMContent getDRMContent(){
        return _content;
    }

    /**
     * All the work happens only when the factory reports that it is not initialized; otherwise
     * _agent is left as it is.
     */
    private static void initializeAgent(final Context context) {
        if (!DRMAgent.DRMAgentFactory.isInitialized()) {
            try {
                // Four PKI items are installed from raw resources, a private key and a certificate
                // for each of the two PKI families; if one install throws, the rest of this try is
                // skipped, but agent creation below still runs.
                DRMAgent.DRMAgentFactory.installPKI(context,
                        PKIType.WMDRMPD_PRIVATE_KEY,
                        context.getResources().openRawResource(R.raw.wm_privatekey));
                DRMAgent.DRMAgentFactory.installPKI(context,
                        PKIType.WMDRMPD_TEMPLATE_CERTIFICATE,
                        context.getResources().openRawResource(R.raw.wm_certificate));
                DRMAgent.DRMAgentFactory.installPKI(context,
                        PKIType.PLAYREADY_MODEL_PRIVATE_KEY,
                        context.getResources().openRawResource(R.raw.pr_privatekey));
                DRMAgent.DRMAgentFactory.installPKI(context,
                        PKIType.PLAYREADY_MODEL_CERTIFICATE,
                        context.getResources().openRawResource(R.raw.pr_certificate));
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Tools.toByte turns the hex text into the byte array that the factory receives
            // together with the context and log level.
            byte[] bytes=Tools.toByte("494e534901000000ca2980643001e674bc35d2aa49c6bf8a1700000012000000d00100008cb61be3e99334e5c91e306ef6704fb19fa0aa312c39aa4ba1f3c5ff300236782c2b32bc484190832e24e10be10e36894988d14aa5f14c55474877a30349ccc67a681c743ef86d9222f8f3d47207690350ced60a4d671ce171ca53af8fea0e8158178f98b11785f44dcd136cc7985bd10ef0d6294bf0152cc613d6a598cd95532a30b3396341291349873c7503ef3031fa1015ee49dc52f4afa66f5979e21bb05f9fcadc0135243bcf3b0fecf741f66908044e1bcbcca00bd89572574b9b562355a4c3a9ad1a70a2b36d8c93c67e93e2e48ac5e101f7fadcc9b863926d685bfe810f99bf369b41dc746ef0124ebb3bb2223c8e0d07ee712c9c12634ce7967b3bd61da8c075c2002166d51e7197355f2cfbfe8eeb8e30b42bf02cc1af49375240ecd571502b7d63a24f2967ee161f16266f6205fc19710bf61808e02e55011b3680d4b16095aca3a66796e2e5ad64dc8f41096f1807c76331b860135e9b3c3012b3d48a9c8bd2c409ce6775ff7dcd6770ba98b29266214cfe46907522375f99f9d81740d894d413a0fe63619c5f6e5fd94b7c16da52d48219d1ae06b3cabeba0709c07ae06623a94fb7fe8ee1b4bb4c79f1595f541f662590d4a16e2e2955bc9bc4eec7d22e302fdad2372c090fc392e277c60ab8cb1a6f542fd074c7ec65a2dca6c65276");
            _agent = DRMAgent.DRMAgentFactory.getInstance( context, DRMLogLevel.NONE, bytes	);
            // The configuration is fetched, changed and written back through
            // setDRMAgentConfiguration.
            DRMAgentConfiguration dConf = _agent.getDRMAgentConfiguration();
            dConf.setHttpConnectionDataTimeout(20000);
            dConf.setUseHeadlessHLS(true);
            _agent.setDRMAgentConfiguration(dConf);
            // This listener only logs events; mediaDescriptorReceived hands back the descriptor
            // unchanged.
            _agent.addDRMCallbackListener(new AbstractDRMCallbackListener() {

                @Override
                public void contentActivated(URI url) {
                    Log.d("DRMCallbackListener", "Content Activated: " + url);
                }

                @Override
                public void errorReceived(DRMError error, URI contentUrl) {
                    String message = "Error received: " + error;
                    if(contentUrl != null) {
                        message += "; uri: " + contentUrl.toString();
                    }
                    Log.d("DRMCallbackListener", message);
                }

                @Override
                public String mediaDescriptorReceived(String messageDescriptor,
                        URI contentUrl) {
                    Log.d("DRMCallbackListener", "Media descriptor received: " + contentUrl);
                    return messageDescriptor;
                }

                @Override
                public void silentEntitlementAcquisitionInitiated(
                        AcquireLicenseRequest request) {
                    Log.d("DRMCallbackListener", "Silent acquisition initiated");
                }
            });
        }
    }
    
    /**
     * These three helpers call the shared agent directly, so playContent or getDRMContent with a
     * context must have created it first.
     */
    public static void addHDMIBroadcastReceiver(Context context){
    	Tools.DEFENSE("DRMAGENT",_agent);
            _agent.addHDMIBroadcastReceiver(context);
    }
    
    public static void removeHDMIBroadcastReceiver(Context context){
    	Tools.DEFENSE("DRMAGENT",_agent);
            _agent.removeHDMIBroadcastReceiver(context);
    }
    public static void addDRMCallbackListener(Context context, DRMCallbackListener listener){
    	Tools.DEFENSE("DRMAGENT",_agent);
        _agent.addDRMCallbackListener(listener);
    }

    /**
     * _agent is cleared only after releaseInstance returns; if that throws, the message is logged
     * and _agent keeps its old value.
     */
    public static void uninitialize() {
        if (_agent != null) {
            try {
                DRMAgent.DRMAgentFactory.releaseInstance();
                Log.d("#141#","PlayerManager release drm agent instance");
                _agent = null;
            } catch (Exception e) {
            	Log.d("#exception#",e.getMessage());
            }
        }
    }
    
    /**
     * The extras take priority; the stored setting is used only when the ENABLED_HDMI_CONTROL
     * extra is absent or null.
     */
    public static void setupHDMIControl(Activity player, DRMContent content, Bundle extras){
        HDMIControl hdmiControl = (HDMIControl) extras.getSerializable("ENABLED_HDMI_CONTROL");

        if (hdmiControl == null) {
            Log.d("SetHDMIControl", "No HDMI control value specified from extras, will use settings");
            SharedPreferences prefs = player.getSharedPreferences("obmeLiaSharedPref",
                    Context.MODE_PRIVATE);
            // the stored value is the ordinal of HDMIControl
            int enabledHdmiIndex = prefs.getInt("HDMI_SETTING", 0);
            // The stored int indexes HDMIControl.values(): with nothing stored it is 0, the first
            // constant, and a stored 1 picks the second; a value outside that range throws
            // ArrayIndexOutOfBoundsException.
            hdmiControl = HDMIControl.values()[enabledHdmiIndex];
        }

        Log.d("SetHDMIControl", "HDMI Control set to : " + hdmiControl);
        // The choice applies to the content passed in, not to the shared _content.
        content.setHDMIControl(hdmiControl);
    }
}
