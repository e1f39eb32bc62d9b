/*
 * Sends watch events to RemoteInterface.reportingAPIWatch, identifying an offer by SKU and
 * entitlement id or a channel by its key and entitlement id.
 */
package com.cisco.android.reference.helper;

import android.util.Log;

import com.cisco.android.reference.data.RemoteInterface;
import com.cisco.android.reference.model.Channel;
import com.cisco.android.reference.model.Offer;

public class Reporter
{
	private static Reporter _defaultInterface = new Reporter();
	
	public static Reporter getDefaultInterface()
	{
		return _defaultInterface;
	}
	
	public void ReportWatch(Offer offer)
	{
		if (offer != null)
		{
			// The result is only written to the debug log; a null offer sends nothing.
			RemoteInterface.getDefaultInterface().reportingAPIWatch(offer.getSku(), offer.getEntitlementId(), new RemoteInterface.MessageCompletionHandler<Boolean, String>()
			{
				@Override
				public void onCompletion(Boolean t, String x)
				{
					Log.d("result", "result " + t + " " + x);
				}
			});
		}		
	}

	public static void ReportWatch(Channel channel)
	{
		if (channel != null)
		{
			// Static, unlike the offer overload, and its completion result is discarded.
			RemoteInterface.getDefaultInterface().reportingAPIWatch(channel.getChannelPk(), channel.getEntitlementID(), new RemoteInterface.MessageCompletionHandler<Boolean, String>()
			{
				@Override
				public void onCompletion(Boolean t, String x)
				{

				}
			});
		}		
	}
}
