package com.socdm.d.adgeneration;

// Plain stand-in for the ad banner SDK's constants: the reasons a banner fails to load.
public class ADGConsts {
	public enum ADGErrorCode { NO_AD, NEED_CONNECTION, EXCEED_LIMIT, COMMUNICATION_ERROR }
}
