package com.socdm.d.adgeneration;

// Plain stand-in for the ad banner SDK's listener: what a banner reports after loading.
public abstract class ADGListener {
	public abstract void onReceiveAd();

	public abstract void onFailedToReceiveAd(ADGConsts.ADGErrorCode code);
}
