package com.iab.omid.library.supershipjp.a;

// Plain stand-in for the ad-measurement SDK's provider, made by b and handed to e.
public class a {
}
